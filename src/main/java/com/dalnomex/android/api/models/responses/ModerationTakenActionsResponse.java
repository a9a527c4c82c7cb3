/*
 * Parses moderation actions from the actions key and returns them from getItems.
 */
package com.dalnomex.android.api.models.responses;

import com.google.api.client.util.Key;
import com.dalnomex.android.api.models.Offense;

import java.util.List;

public class ModerationTakenActionsResponse extends BaseResponse<Offense.ModerationTakenAction> {
	@Key
	private List<Offense.ModerationTakenAction> actions;
	
	/**
	 * Replaces the list directly, so getItems then returns the list the caller supplied rather
	 * than the parsed one.
	 */
	public void setActions(List<Offense.ModerationTakenAction> takenActions) {
		actions = takenActions;
	}
	@Override
	public List<Offense.ModerationTakenAction> getItems() {
		return actions;
	}

}
