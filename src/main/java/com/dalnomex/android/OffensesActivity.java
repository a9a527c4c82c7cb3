/*
 * Shows a paged, scrolling list of offense records, filtered by a list type and target id carried
 * in the launch intent, with an action bar dropdown that switches between all and unread items.
 * start packs the type name and id into an Intent, and onCreate reads them back. onCreate then
 * wires the list view's page requests to OffenseController.requestAll using the current unread
 * flag, renders each row and starts the first load. Tapping a row opens the routed detail screen
 * with the row position as request code, and onActivityResult uses that same position to mark the
 * row as acted on when the result is OFFENSE_MODERATED.
 */
package com.dalnomex.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.dalnomex.android.api.ApiHttpManager;
import com.dalnomex.android.api.controllers.ApiQueryListener;
import com.dalnomex.android.api.controllers.OffenseController;
import com.dalnomex.android.api.models.Offense;
import com.dalnomex.android.api.models.responses.OffensesResponse;
import com.dalnomex.android.views.InfiniteListView;
import com.dalnomex.android.views.OptimizedRoundedImageView;

import org.holoeverywhere.LayoutInflater;

/**
 * An activity that renders offense items in a list, filtered by a
 * user, team or organization instance.
 */
public class OffensesActivity extends Activity
{
  //region Subclasses
  public enum ListType
  {
    /**
     * SELF has no case of its own in the request switch, so it falls to the default branch and
     * asks for TargetType.ALL; it is also the fallback when there is no intent.
     */
    SELF,
    USER,
    TEAM,
    ORG,
  }
  //endregion Subclasses

  //region Members
  private final String TAG = "OffensesActivity";
  /**
   * Result codes a detail screen can send back; only OFFENSE_MODERATED changes anything in
   * onActivityResult.
   */
  public static final int OFFENSE_UNMODERATED = 10000, OFFENSE_MODERATED = 10001;
  /**
   * Keys written by start and read back in onCreate; both sides must use the same constants.
   */
  public static final String EXTRA_LIST_TYPE = "ListType", EXTRA_TARGET_ID = "TargetId";
  private OffenseListView mOffenseListView;
  /**
   * Starts false and becomes true only when dropdown position 1 is chosen; it is read at every
   * page request, so a change applies to the next load.
   */
  private boolean mOnlyUnread;
  private ArrayAdapter mFilterSelectorAdapter;
  private String[] mFilterOptions;
  private ActionBar.OnNavigationListener mFilterSelectedListener;
  private ListType mListType;
  /**
   * Holds -1 when the launch intent carries no target id extra.
   */
  private int mTargetId;
  /**
   * One listener shared by every rendered row; it finds the clicked offense through the row's
   * Integer tag.
   */
  private View.OnClickListener mOffenseClickListener;
  //endregion Members

  //region Constructor
  /**
   * Should be used over the constructor directly as this safely handles the creation for you.
   */
  public static void start(Context context, ListType listType, int targetId)
  {
    // A null context launches nothing and reports nothing.
    if (context != null)
    {
      Intent lIntent = new Intent(context, OffensesActivity.class);
      // The enum is stored by name so onCreate can rebuild it with Enum.valueOf; the stored text
      // must match a constant name exactly.
      lIntent.putExtra(EXTRA_LIST_TYPE, listType.toString());
      lIntent.putExtra(EXTRA_TARGET_ID, targetId);

      context.startActivity(lIntent);
    }
  }
  //endregion Constructor

  //region Inherited Methods
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    mOffenseListView = new OffenseListView(this);
    mOffenseListView.setBackgroundResource(R.color.grey_37);
    mOffenseListView.setCustomEmptyFooter(LayoutInflater.from(this).inflate(R.layout.offense_empty_footer));

    setContentView(mOffenseListView);

    ActionBar actionBar = getSupportActionBar();

    actionBar.setTitle("");
    actionBar.setHomeButtonEnabled(true);
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setDisplayShowTitleEnabled(true);
    actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

    // The order matters: index 0 is "all" and index 1 is "unread", which is what the itemPosition
    // == 1 test and the selection at the end of setup rely on.
    mFilterOptions = new String[] {
        this.getString(R.string.offenses_all_filter),
        this.getString(R.string.offenses_unread_filter),
    };
    mFilterSelectorAdapter = new ArrayAdapter<String>(
        actionBar.getThemedContext(),
        R.layout.simple_dropdown_spinner_item,
        mFilterOptions
    );
    mFilterSelectorAdapter.setDropDownViewResource(R.layout.simple_dropdown_list_item);

    // Item 1 is the "unread" filter; reload only when the filter actually changes
    mFilterSelectedListener = new ActionBar.OnNavigationListener()
    {
      @Override
      public boolean onNavigationItemSelected(int itemPosition, long itemId)
      {
        // A position outside the options array is ignored but still reported as handled.
        if (mFilterOptions.length > itemPosition)
        {
          // Example: with unread off, choosing position 1 gives true, so the list is cleared and
          // reloaded; choosing 1 again gives false and nothing reloads.
          boolean lDoLoadData = (mOnlyUnread != (itemPosition == 1));
          mOnlyUnread = (itemPosition == 1);

          if (mOffenseListView != null && lDoLoadData)
          {
            mOffenseListView.clearAll();
            mOffenseListView.startLoading();
          }
        }

        return true;
      }
    };

    actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
    actionBar.setListNavigationCallbacks(mFilterSelectorAdapter, mFilterSelectedListener);
    // mOnlyUnread is still false here, so this selects 0; if the callback fires now it sees no
    // change and starts no load, leaving the explicit startLoading below as the first load.
    actionBar.setSelectedNavigationItem(mOnlyUnread ? 1 : 0);

    if (getIntent() != null)
    {
      try
      {
        mListType = Enum.valueOf(ListType.class, getIntent().getStringExtra(EXTRA_LIST_TYPE));
      }
      catch (IllegalArgumentException lEx)
      {
        LkLog.e(TAG, "Unable to parse list type into an enum", lEx);
      }

      mTargetId = getIntent().getIntExtra(EXTRA_TARGET_ID, -1);

      mOffenseListView.setApiListener(new ApiQueryListener<OffensesResponse>() {
        @Override
        public void requestAll(ApiHttpManager.ResponseListener<OffensesResponse> requestResponseListener, int perPage, int page)
        {
          // mListType is read at each page request rather than once at setup.
          switch (mListType)
          {
            case USER:{
              OffenseController.requestAll(requestResponseListener, mOnlyUnread, OffenseController.TargetType.USER, mTargetId, perPage, page);
              break;
            }
            case TEAM:{
              OffenseController.requestAll(requestResponseListener, mOnlyUnread, OffenseController.TargetType.TEAM, mTargetId, perPage, page);
              break;
            }
            case ORG:{
              OffenseController.requestAll(requestResponseListener, mOnlyUnread, OffenseController.TargetType.ORG, mTargetId, perPage, page);
              break;
            }
            default:{
              // Reached for SELF and for any type without its own case.
              OffenseController.requestAll(requestResponseListener, mOnlyUnread, OffenseController.TargetType.ALL, mTargetId, perPage, page);
              break;
            }
          }
        }

        @Override
        public void search(ApiHttpManager.ResponseListener<OffensesResponse> requestResponseListener, String s, int perPage, int page)
        {

        }
      });

      mOffenseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view)
        {
          if (view.getTag() instanceof Integer)
          {
            // The tag is the adapter index stored on the row in onRenderView.
            int lPos = (Integer)view.getTag();

            // Guards against a tag that points past the current items, for example after a filter
            // change has cleared the list.
            if (mOffenseListView.getItemList().size() > lPos)
            {
              Offense lClicked = mOffenseListView.getItemList().get(lPos);

              if (lClicked != null)
              {
                Intent lIntent = ActivityIntentRouter.getIntent(CONTEXT, lClicked.getInternalUri());

                if (lIntent != null) {
                  lIntent.putExtra("isModeration", true);

                  // The row position doubles as the request code so onActivityResult can find the
                  // row again.
                  startActivityForResult(lIntent, lPos);
                }
              }
            }
          }
        }
      };

      mOffenseListView.setOnRenderViewListener(new InfiniteListView.OnRenderViewListener<Offense>()
      {
        @Override
        public View onRenderView(int index, Offense item, View convertView, ViewGroup parent)
        {
          // The profile image fades in only when the row is newly inflated or was last showing a
          // different index.
          boolean lDoFade = true;

          if (convertView == null)
          {
            convertView = getLayoutInflater().inflate(R.layout.offense_item);
          }
          else
          {
            // A recycled view whose tag equals this index already shows this item, so its image is
            // redrawn without a fade.
            if (convertView.getTag() != null && convertView.getTag().equals(index))
            {
              lDoFade = false;
            }
          }

          OptimizedRoundedImageView lProfileImage = (OptimizedRoundedImageView)convertView.findViewById(R.id.offense_profile_image);
          TextView lNameLabel = (TextView) convertView.findViewById(R.id.offense_name_label);
          TextView lTimestampLabel = (TextView)convertView.findViewById(R.id.offense_timestamp_label);
          TextView lBodyLabel = (TextView)convertView.findViewById(R.id.offense_body_label);
          TextView lFlagCountLabel = (TextView)convertView.findViewById(R.id.offense_flag_count_label);
          int lFlagCount = item.getFlaggedItemCount();

          convertView.setTag(index);

          // A row counts as unhandled only when its action flag is unset and its actions list is
          // null or empty; such rows get the inverted shading.
          if (!item.isActionTaken() &&
              (item.getActionsTaken() == null || item.getActionsTaken().size() == 0))
          {
            convertView.setBackgroundResource(R.drawable.button_shaded_press_inverted);
          }
          else
          {
            convertView.setBackgroundResource(R.drawable.button_shaded_press);
          }

          Utils.downloadBitmap(item.getPerpetrator().getProfileImageUrl(), lProfileImage, lDoFade);
          lNameLabel.setText(item.getPerpetrator().getFullName());
          lTimestampLabel.setText(Utils.getShortRelativeTimeSpanString(item.getCreatedAt().getValue()));
          lBodyLabel.setText(item.getTargetDescription());
          // The format string receives the count and a plural suffix, e.g. 1 gives "" and 3 gives
          // "s".
          lFlagCountLabel.setText(String.format(getString(R.string.offense_flagged_n_times), lFlagCount, lFlagCount == 1 ? "" : "s"));

          convertView.setOnClickListener(mOffenseClickListener);

          return convertView;
        }
      });

      mOffenseListView.startLoading();
    }
    else
    {
      LkLog.e(TAG, "No intent data available!");
      mListType = ListType.SELF;
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    switch (item.getItemId())
    {
      case android.R.id.home:
      {
        this.finish();
        break;
      }
      default:
      {
        break;
      }
    }

    // Returns true for every menu item, including those this switch does not handle.
    return true;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // The lower bound and the size check below keep the request code to a real row. Example: a
    // result for request 4 with 10 items marks item 4 as acted on, so the next render gives it the
    // normal background instead of the inverted one.
    if (resultCode == OFFENSE_MODERATED && requestCode > -1)
    {
      if (requestCode < mOffenseListView.getItemList().size())
      {
        mOffenseListView.getItemList().get(requestCode).setIsActionTaken(true);
        mOffenseListView.notifyDataSetChanged();
      }
    }
  }
  //endregion Inherited Methods

  //region Nested Classes
  public class OffenseListView extends InfiniteListView<Offense, OffensesResponse>
  {
    /**
     * Adds no behaviour beyond fixing InfiniteListView's types to Offense and OffensesResponse;
     * only this one-argument constructor is used in this activity.
     */
    public OffenseListView(Context context)
    {
      super(context);
    }

    public OffenseListView(Context context, AttributeSet attrs)
    {
      super(context, attrs);
    }

    public OffenseListView(Context context, AttributeSet attrs, int defStyle)
    {
      super(context, attrs, defStyle);
    }
  }
  //endregion Nested Classes
}
