/*
 * Shows the rewards in a pull-to-refresh list fed by RewardController.requestAllRedeemed. Each row
 * shows the reward's image, its title and one line per redemption, and tapping a row opens
 * RewardActivity for that reward. The paging and search parameters are ignored, so every load
 * makes the same request.
 */
package com.dalnomex.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.dalnomex.android.api.ApiHttpManager;
import com.dalnomex.android.api.controllers.ApiQueryListener;
import com.dalnomex.android.api.controllers.RewardController;
import com.dalnomex.android.api.models.Reward;
import com.dalnomex.android.api.models.responses.RewardsResponse;
import com.dalnomex.android.lazylist.ImageLoadable;
import com.dalnomex.android.views.InfiniteListView;

// MyRewardsActivity lists the user's redeemed rewards.
public class MyRewardsActivity extends Activity {
  private RewardsListView mRewardsListView;

  public static class RewardsListView extends InfiniteListView<Reward, RewardsResponse> {
    public RewardsListView(Context context) {
      super(context);
    }

    public RewardsListView(Context pContext, AttributeSet pAttrs) {
      super(pContext, pAttrs);
    }

    public RewardsListView(Context pContext, AttributeSet pAttrs, int pDefStyle) {
      super(pContext, pAttrs, pDefStyle);
    }
  }

  public static void start(Context pContext) {
    Intent intent = new Intent(pContext, MyRewardsActivity.class);
    pContext.startActivity(intent);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    LkEvents.log("MyRewardsActivity", "Init.", LkEvents.BREADCRUMB);
    super.onCreate(savedInstanceState);

    // Actionbar.
    ActionBar actionbar = getSupportActionBar();
    actionbar.setDisplayHomeAsUpEnabled(true);
    actionbar.setHomeButtonEnabled(true);
    actionbar.setTitle(getString(R.string.my_rewards_actionbar_title));

    mRewardsListView = new RewardsListView(this);
    mRewardsListView.setBackgroundResource(R.color.app_bg);
    mRewardsListView.setPullToRefreshEnabled(true);
    mRewardsListView.setApiListener(new ApiQueryListener<RewardsResponse>() {
      @Override
      public void requestAll(final ApiHttpManager.ResponseListener<RewardsResponse> pListener, int pPerPage, int pPage) {
        // The page size and page number are not passed on, so each load makes the same request.
        RewardController.requestAllRedeemed(pListener);
      }

      // Search does nothing, and the listener is never called.
      @Override
      public void search(ApiHttpManager.ResponseListener<RewardsResponse> pListener, String pQuery, int pPerPage, int pPage) {
      }
    });

    mRewardsListView.setOnRenderViewListener(new InfiniteListView.OnRenderViewListener<Reward>() {
      @Override
      public View onRenderView(int pPosition, final Reward pReward, View pView, ViewGroup pParent) {
        if(pView == null) {
          pView = getLayoutInflater().inflate(R.layout.redeemed_reward, pParent, false);
        }

        ImageView rewardImageIV = (ImageView)pView.findViewById(R.id.reward_redeemed_image);
        // Clears the recycled image so the previous reward's picture is not shown while the new
        // one loads.
        rewardImageIV.setImageDrawable(null);
        ImageLoadable imgLoadable = new ImageLoadable(pReward.getImageUrl().getMedium(), rewardImageIV);
        LkImageLoader.get().displayImageLoadable(imgLoadable);

        TextView rewardTitleTV = (TextView)pView.findViewById(R.id.reward_redeemed_title_label);
        rewardTitleTV.setText(pReward.getTitle());

        // Show redemption info.
        LinearLayout redemptionsLayout = (LinearLayout)pView.findViewById(R.id.reward_redemptions_layout);
        // Recycled rows still hold their old redemption lines, so these are removed before one
        // TextView is added per redemption.
        redemptionsLayout.removeAllViews();
        for(Reward.RewardRedemption redemption : pReward.getMyRedemptions()) {
          TextView infoTV = (TextView)getLayoutInflater().inflate(R.layout.redeemed_reward_info, redemptionsLayout, false);

          String infoText = "";

          // Redemption code, if present.
          if(redemption.getCode() != null) {
            // When present, the code comes first, followed by four spaces: for example, the code
            // label + "ABC" + four spaces + the expiry label + the expiry date.
            infoText += pView.getContext().getString(R.string.redeemed_rewards_adapter_code_concat) +
                            redemption.getCode() + "    ";
          }

          infoText += pView.getContext().getString(R.string.redeemed_rewards_adapter_expires_concat) +
                      redemption.getExpiresAtString();

          infoTV.setText(infoText);
          redemptionsLayout.addView(infoTV);
        }

        // View the reward when tapped.
        pView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // Opens the reward with its id, title, large image URL and organisation id and name;
            // the remaining arguments are passed as null or -1.
            RewardActivity.start(MyRewardsActivity.this, pReward.getId(), pReward.getTitle(), null, -1,
                    pReward.getImageUrl().getLarge(), pReward.getOrganization().getId(),
                    pReward.getOrganization().getName(), null);
          }
        });

        return pView;
      }
    });

    setContentView(mRewardsListView);
    // Loading starts only after the content view is set and both listeners are in place.
    mRewardsListView.startLoading();
  }

  @Override
  public void onResume() {
    LkEvents.log("MyRewardsActivity", "Resumed.", LkEvents.BREADCRUMB);
    super.onResume();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem pItem) {
    // Only Home counts as handled, and it finishes the activity; any other item returns false,
    // leaving it to other handlers.
    boolean handled = true;

    switch(pItem.getItemId()) {
      case android.R.id.home:
        finish();
        break;

      default:
        handled = false;
        break;
    }

    return handled;
  }
}
