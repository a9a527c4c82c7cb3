/*
 * Read-only model of a moderation record mapped from JSON by @Key. It records who is named as
 * perpetrator, which item is targeted, the actions already taken, the actions still possible, and
 * counts. Nested static classes mirror nested JSON objects, and taken actions carry annotation
 * lists whose entries point at a Subject. The only writable state is a local flag for whether an
 * action was taken.
 */
package com.dalnomex.android.api.models;

import com.google.api.client.util.DateTime;
import com.google.api.client.util.Key;

import java.util.List;

public class Offense {

	@Key private String uri;
	@Key private String internal_uri;
	@Key private Perpetrator perpetrator;
	@Key private Integer target_id;
	@Key private String target_type;
	@Key private String target_description;
	@Key private Integer actions_count;
	/**
	 * Either list is null when it is absent from the parsed data.
	 */
	@Key private List<ModerationTakenAction> actions_taken;
	@Key private List<ModerationAction> actions_possible;
	@Key private Integer flagged_items_count;
	/**
	 * Creation time as the client library's DateTime, null if absent.
	 */
	@Key
	private DateTime created_at;
	
	private boolean mActionTaken = false;
	
	public Perpetrator getPerpetrator() {
		return perpetrator;
	}

	public Integer getTargetId() {
		return target_id;
	}

	public String getTargetType() {
		return target_type;
	}

	public String getTargetDescription() {
		return target_description;
	}

	public Integer getActionsCount() {
		return actions_count;
	}

	public List<ModerationTakenAction> getActionsTaken() {
		return actions_taken;
	}

	public List<ModerationAction> getActionsPossible() {
		return actions_possible;
	}

	public Integer getFlaggedItemCount() {
		return flagged_items_count;
	}

	public DateTime getCreatedAt() {
		return created_at;
	}

	public String getUri() {
		return uri;
	}

	public String getInternalUri() {
		return internal_uri;
	}
	
	public boolean isActionTaken() { return mActionTaken; }
	public void setIsActionTaken(boolean isTaken) { mActionTaken = isTaken; }

	/**
	 * Identity of the user the record names, with id, full name, username and profile image URL.
	 */
	public static class Perpetrator {
		@Key private Integer id;
		@Key private String full_name;
		@Key private String username;
		@Key private String profile_image_url;

		public Integer getId() {
			return id;
		}

		public String getFullName() {
			return full_name;
		}

		public String getUsername() {
			return username;
		}

		public String getProfileImageUrl() {
			return profile_image_url;
		}
	}

	/**
	 * One possible action, pairing a slug with a display label.
	 */
	public static class ModerationAction {
		@Key private String slug;
		@Key private String label;

		public String getSlug() {
			return slug;
		}

		public String getLabel() {
			return label;
		}
	}

	/**
	 * One action already recorded, with its label, moderation group, creation time and
	 * annotations.
	 */
	public static class ModerationTakenAction {
		@Key private String action;
		@Key private String moderation_group;
		@Key private String label;
		@Key private DateTime created_at;

		@Key private List<Annotation> annotations;

		public List<Annotation> getAnnotations() {
			return annotations;
		}

		public String getLabel() {
			return label;
		}

		public String getAction() {
			return action;
		}

		public String getModerationGroup() {
			return moderation_group;
		}

		public DateTime getCreatedAt() {
			return created_at;
		}

	}

	/**
	 * Pairs an integer index and length with a Subject that carries a name, an icon and two URIs.
	 */
	public static class Annotation {
        @Key
        private Integer index;
        @Key private Subject subject;
        @Key private Integer length;

        public Integer getIndex() {
            return index;
        }

        public Integer getLength() {
            return length;
        }

        public Subject getSubject() {
            return subject;
        }

        public static class Subject {
            @Key private String internal_uri;
            @Key private String icon;
            @Key private String name;
            @Key private String uri;

            public String getName() {
                return name;
            }

            public String getIcon() {
                return icon;
            }

            public String getUri() {
                return uri;
            }

            public String getInternalUri() {
                return internal_uri;
            }

        }
    }
}
