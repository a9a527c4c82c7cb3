/*
 * Shows the moderation actions taken on one target as a list, with the target's type and id passed
 * as intent extras by start. onCreate reads the extras and, only when both are valid, connects the
 * list to OffenseController. Each load fetches the offense and repackages its actions and meta
 * into a ModerationTakenActionsResponse for the list's listener. Each row highlights the first
 * annotated span of its label, and when that annotation has a subject, tapping the row opens the
 * subject's internal URI. Search requests are ignored.
 */
package com.dalnomex.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.dalnomex.android.api.ApiHttpManager;
import com.dalnomex.android.api.ApiResponse;
import com.dalnomex.android.api.controllers.ApiQueryListener;
import com.dalnomex.android.api.controllers.OffenseController;
import com.dalnomex.android.api.models.Offense;
import com.dalnomex.android.api.models.responses.ModerationTakenActionsResponse;
import com.dalnomex.android.api.models.responses.OffenseResponse;
import com.dalnomex.android.views.InfiniteListView;

import org.holoeverywhere.LayoutInflater;

public class ModerationActionHistoryActivity extends Activity {
  public static final String EXTRA_TARGET_TYPE = "TARGET_TYPE";
  public static final String EXTRA_TARGET_ID = "TARGET_ID";

  private ActionListView mActionListView;

  private int mTargetId;
  private OffenseController.TargetType mTargetType;

  /**
   * Binds the generic infinite list to moderation action items and the actions response type; it
   * adds no behaviour of its own.
   */
  public class ActionListView extends InfiniteListView<Offense.ModerationTakenAction, ModerationTakenActionsResponse> {
    public ActionListView(Context context) {
      super(context);
    }

    public ActionListView(Context pContext, AttributeSet pAttrs) {
      super(pContext, pAttrs);
    }

    public ActionListView(Context pContext, AttributeSet pAttrs, int pDefStyle) {
      super(pContext, pAttrs, pDefStyle);
    }
  }

  /**
   * Does nothing when the context or the type is null; the type travels as its enum name, which
   * onCreate turns back into a constant with valueOf.
   */
  public static void start(Context pContext, OffenseController.TargetType pTargetType, int pTargetId) {
    if(pContext != null && pTargetType != null) {
      Intent intent = new Intent(pContext, ModerationActionHistoryActivity.class);
      intent.putExtra(EXTRA_TARGET_ID, pTargetId);
      intent.putExtra(EXTRA_TARGET_TYPE, pTargetType.toString());
      pContext.startActivity(intent);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    mActionListView = new ActionListView(this);
    mActionListView.setBackgroundResource(R.color.grey_37);
    mActionListView.addHeaderView(LayoutInflater.from(CONTEXT).inflate(R.layout.moderation_action_history_header));
    setContentView(mActionListView);

    ActionBar actionbar = getSupportActionBar();
    actionbar.setTitle(getString(R.string.moderation_action_history_title));
    actionbar.setHomeButtonEnabled(true);
    actionbar.setDisplayHomeAsUpEnabled(true);
    actionbar.setDisplayShowTitleEnabled(true);
    actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

    // Get parameters.
    if(getIntent() != null) {
      // -1 marks a missing id and stops the list from being set up below.
      mTargetId = getIntent().getIntExtra(EXTRA_TARGET_ID, -1);

      try {
        // A name that matches no TargetType constant falls back to UNKNOWN.
        mTargetType = OffenseController.TargetType.valueOf(getIntent().getStringExtra(EXTRA_TARGET_TYPE));
      } catch(IllegalArgumentException e) {
        mTargetType = OffenseController.TargetType.UNKNOWN;
      }
    }

    // With an invalid id or type no listener is set and loading never starts, so only the header
    // is shown.
    if(mTargetId != -1 && mTargetType != OffenseController.TargetType.UNKNOWN) {
      mActionListView.setApiListener(new ApiQueryListener<ModerationTakenActionsResponse>() {
        @Override
        public void requestAll(final ApiHttpManager.ResponseListener<ModerationTakenActionsResponse> pListener, int pPerPage, int pPage) {
          ApiHttpManager.ResponseListener<OffenseResponse> offenseListener = new ApiHttpManager.ResponseListener<OffenseResponse>(CONTEXT) {
            @Override
            public void onDataUpdate(ApiResponse<OffenseResponse> pResponse) {
              if(pResponse != null && pResponse.isSuccessful()) {
                // The list expects a ModerationTakenActionsResponse, so the offense's actions and
                // meta are copied into one and stored as the listener's payload before the
                // listener is notified.
                ModerationTakenActionsResponse actionsResponse = new ModerationTakenActionsResponse();
                actionsResponse.setActions(pResponse.getData().getOffense().getActionsTaken());
                actionsResponse.setMeta(pResponse.getData().getMeta());

                pListener.setPayload(new ApiResponse<ModerationTakenActionsResponse>(actionsResponse, null));
                pListener.onDataUpdate(pListener.getPayload());

              } else {
                // On failure only a toast is shown and the list's listener is not called.
                Utils.makeCenterToast(CONTEXT, getString(R.string.moderation_action_history_error_unable_to_load));
              }
            }

            @Override
            public void onNoResponse() {
              Utils.makeCenterToast(CONTEXT, getString(R.string.moderation_action_history_error_unable_to_load));
            }
          };

          OffenseController.request(offenseListener, mTargetType, mTargetId);
        }

        @Override
        public void search(ApiHttpManager.ResponseListener<ModerationTakenActionsResponse> pListener, String pQuery, int pPerPage, int pPage) {
          // Do nothing.
        }
      });

      mActionListView.setOnRenderViewListener(new InfiniteListView.OnRenderViewListener<Offense.ModerationTakenAction>() {
        @Override
        public View onRenderView(int pPosition, final Offense.ModerationTakenAction pItem, View pView, ViewGroup pParent) {
          if(pView == null) {
            pView = getLayoutInflater().inflate(R.layout.offense_action_item);
          }

          TextView bodyLabel = (TextView) pView.findViewById(R.id.offense_action_body_label);
          TextView timestampLabel = (TextView) pView.findViewById(R.id.offense_action_timestamp_label);

          // If we have annotations, highlight the first one and make it clickable.
          String formattedLabel = TextUtils.htmlEncode(pItem.getLabel());
          // Rows are recycled, so a click listener left over from a previous item is cleared
          // first.
          pView.setOnClickListener(null);
          if(pItem.getAnnotations().size() > 0) {
            final Offense.Annotation anno = pItem.getAnnotations().get(0);
            // The annotation length counts characters from the start of the label: for example,
            // the label "Post removed" with length 4 splits into "Post", which is coloured, and "
            // removed". Both parts are HTML-encoded before the font tag is added, so characters
            // such as < in the label appear as text and are not read as markup.
            final String linkText = pItem.getLabel().substring(0, anno.getLength());
            final String restOfText = pItem.getLabel().substring(anno.getLength());
            formattedLabel = "<font color=\"#44b1e9\">" + TextUtils.htmlEncode(linkText) + "</font>" + TextUtils.htmlEncode(restOfText);

            // Make it tappable.
            if(anno.getSubject() != null) {
              pView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View pView) {
                  ModerationActionHistoryActivity.this.startActivity(
                      ActivityIntentRouter.getIntent(CONTEXT, anno.getSubject().getInternalUri()));
                }
              });
            }
          }

          bodyLabel.setText(Html.fromHtml(formattedLabel));
          // The timestamp is shown as a short relative span from the action's creation time.
          timestampLabel.setText(Utils.getShortRelativeTimeSpanString(pItem.getCreatedAt().getValue()));
          return pView;
        }
      });

      mActionListView.startLoading();
    }
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem pItem) {
    switch(pItem.getItemId()) {
      case android.R.id.home:
        finish();
        return true;
    }

    // Every item is reported as handled, including items not matched above.
    return true;
  }
}
