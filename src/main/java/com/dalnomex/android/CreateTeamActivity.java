/*
 * Lets the user create a new team or edit an existing one, covering its name, description, privacy
 * level, organization availability, avatar and cover image. onCreate picks the mode from the team
 * id extra (any value above -1 means edit) and wires the shared apply button to either a create
 * request or an update request. Images come either from a paged grid of stock photos, loaded by
 * requestStockPhotos and extended by scrolling, or from a MediaSelector. A pick stays a preview
 * until Confirm writes it onto the team as a token or a bitmap. Flags such as mPickerOpen,
 * mPickerInitialized, mIsListLoading and mNewItemSelected are shared by the picker callbacks, and
 * mIsSaving makes back and up navigation ask before leaving while a save is running.
 */
package com.dalnomex.android;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dalnomex.android.adapters.ImagePickerAdapter;
import com.dalnomex.android.api.ApiHttpManager;
import com.dalnomex.android.api.ApiResponse;
import com.dalnomex.android.api.controllers.TeamController;
import com.dalnomex.android.api.models.LkError;
import com.dalnomex.android.api.models.Pagination;
import com.dalnomex.android.api.models.StockPhoto;
import com.dalnomex.android.api.models.Team;
import com.dalnomex.android.api.models.responses.StockPhotosResponse;
import com.dalnomex.android.api.models.responses.TeamResponse;
import com.dalnomex.android.datamanagers.TeamManager;
import com.dalnomex.android.lazylist.ImageLoadable;
import com.makeramen.rounded.RoundedImageView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.widget.ProgressBar;
import org.holoeverywhere.widget.Toast;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the LoadingIndicator: startLoadingIndicator and stopLoadingIndicator switch the
 * action bar refresh item, and they are called around the API requests made here.
 */
public class CreateTeamActivity extends Activity implements LoadingIndicator
{
    /**
     * Launch intent keys. A team id above -1 switches onCreate to edit mode, and an org id above 0
     * shows the availability choice for a new team.
     */
    public static final String EXTRA_TEAM_ID = "teamId";
    public static final String EXTRA_ORG_ID = "orgId";
    /**
     * Key of the result extra that carries the created or updated team's id. It is the same string
     * as EXTRA_TEAM_ID.
     */
    public static final String RESULT_TEAM_ID = "teamId";

    /**
     * Pixel limits handed to the two MediaSelectors: 200 for avatar icons and 1000 for cover
     * photos.
     */
    private final int MAX_ICON_IMAGE_DIMENSION_PX = 200;
    private final int MAX_COVER_IMAGE_DIMENSION_PX = 1000;
    /**
     * Page size sent with every stock photo request.
     */
    private final int STOCK_PHOTOS_PER_PAGE = 40;
    /**
     * Set once the user has previewed a new image in the open picker. Confirm writes to the team
     * only while this is true.
     */
    private boolean mNewItemSelected = false;
    /**
     * False until the first page of a picker session arrives. While false, that response clears
     * the adapter and calls initImagePicker, which opens the panel.
     */
    private boolean mPickerInitialized = false;
    /**
     * True from the end of the open animation until closeImagePicker. It makes a reopen skip the
     * animation and lets a rotation reload the grid.
     */
    private boolean mPickerOpen = false;
    /**
     * Blocks overlapping stock photo requests. It is set just before a request and cleared in both
     * response callbacks.
     */
    private boolean mIsListLoading = false;
    /**
     * Paging state taken from the last response. requestStockPhotos resets it to true and page 1
     * whenever a first page is asked for.
     */
    private boolean mMoreItemsAvailable = true;
    private int mNextPage = 1;
    /**
     * True while a create or update request is outstanding. finishWithUnsavedChangesPrompt reads
     * it to decide whether to ask before leaving.
     */
    private boolean mIsSaving = false;
    /**
     * Recorded in onCreate so that onConfigurationChanged reloads the picker only on a real
     * orientation change.
     */
    private int mCurrentOrientation;


    private MediaSelector mAvatarSelector;
    private MediaSelector mCoverSelector;
    private EditText mNameField;
    private EditText mDescriptionField;
    private GridView mImagePickerGrid;
    private FrameLayout mImagePickerLayout;
    private LinearLayout mPrivacyLayout;
    private LinearLayout mAvailabilityLayout;
    private RelativeLayout mPublicButton;
    private RelativeLayout mInviteOnlyButton;
    private RelativeLayout mSecretButton;
    private RelativeLayout mCreateTeamLayout;
    private TextView mPrivacyHeaderLabel;
    private TextView mAvailabilityHeaderLabel;
    private Button mEveryoneButton;
    private Button mOrgOnlyButton;
    private RoundedImageView mAvatarImage;
    private RoundedImageView mAvatarPreviewImage;
    private Button mSetAvatarButton;
    private Button mSetCoverButton;
    private Button mCancelButton;
    private Button mConfirmButton;
    private ImageView mCoverPhotoImages;
    private ImageView mCoverPhotoPreviewImage;
    private TextView mPublicLabel;
    private TextView mInviteOnlyLabel;
    private TextView mSecretLabel;
    /**
     * Shares the mStockPhotos list. openImagePicker swaps its selector and category between avatar
     * and cover.
     */
    private ImagePickerAdapter mImagePickerAdapter;
    /**
     * The team being built or edited. Name, description, privacy, availability and chosen images
     * are all written here before being sent.
     */
    private Team mTeam;
    /**
     * The last avatar bitmap taken from the grid or the media selector. Confirm copies it onto the
     * team icon when no stock token is selected.
     */
    private Bitmap mAvatarBitmap;
    private Button mApplyButton;
    /**
     * The colour for selected option labels; mDisabledColor is the one for unselected labels.
     */
    private int mEnabledColor;
    private int mDisabledColor;
    private ProgressBar mApplyLoader;
    private MenuRefreshItem mRefreshItem;
    /**
     * Backing list handed to the adapter when it is built in onCreate.
     */
    private List<StockPhoto> mStockPhotos;
    /**
     * Category of the most recently opened picker, used to request the first page again after a
     * rotation.
     */
    private StockPhoto.Categories mCurrentCategory;


    /**
     * Pass -1 as teamId to open in create mode, because onCreate treats any larger id as an edit.
     * orgId only takes effect in create mode and only when it is above 0.
     */
    public static Intent getStartIntent(Context context,final int teamId, final int orgId)
    {
        return new Intent(context, CreateTeamActivity.class)
                .putExtra(EXTRA_TEAM_ID,teamId)
                .putExtra(EXTRA_ORG_ID,orgId);
    }

    /**
     * Starts the activity without asking for a result, so the caller does not receive the
     * RESULT_TEAM_ID extra.
     */
    public static void start(Context context,final int teamId, final int orgId)
    {
        context.startActivity(getStartIntent(context, teamId, orgId));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        LkEvents.log("CreateTeamActivity", "Init.",LkEvents.BREADCRUMB);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_team);


        // Baseline orientation compared against in onConfigurationChanged.
        mCurrentOrientation = getResources().getConfiguration().orientation;


        //Get the team_id from the intent
        final int id = getIntent().getIntExtra(EXTRA_TEAM_ID, -1);
        // A missing extra defaults to -1, which means create; an id of 0 counts as an edit.
        final boolean isEdit = (id > -1);
        if(!isEdit)
        {
            mTeam = new Team();
        }
        else
        {
            // setEditLayout calls getters on this team without a null check.
            mTeam = TeamManager.getTeam(id);
        }

        // Created before any request can start. onCreateOptionsMenu attaches it to the menu later,
        // and the indicator methods null-check it.
        mRefreshItem = new MenuRefreshItem();

        //Initialize the view elements
        initViews();
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setTitle((isEdit)?getString(R.string.create_team_actionbar_title_edit):getString(R.string.create_team_actionbar_title_start));
        //Create the media selector object for avatar images
        mAvatarSelector = new MediaSelector(this, MAX_ICON_IMAGE_DIMENSION_PX,getAvatarUploadListener());
        //Create the media selector object for cover photos
        mCoverSelector = new MediaSelector(this, MAX_COVER_IMAGE_DIMENSION_PX, getCoverPhotoUploadListener());
        //Set the color references (blue/grey)
        mEnabledColor = getResources().getColor(R.color.spire_blue_darker);
        // Both colours must be read before setEditLayout and the create branch below, since each
        // of them applies mEnabledColor.
        mDisabledColor = getResources().getColor(R.color.grey_cf);
        //Format the Avatar imageViews
        formatImageForAvatar(mAvatarImage);
        formatImageForAvatar(mAvatarPreviewImage);
        // The preview stays hidden until an avatar is picked; closeImagePicker hides it again.
        mAvatarPreviewImage.setVisibility(View.INVISIBLE);
        mStockPhotos = new ArrayList<StockPhoto>();
        mImagePickerAdapter = new ImagePickerAdapter(mStockPhotos,mImagePickerGrid,mCoverSelector);

        mImagePickerGrid.setAdapter(mImagePickerAdapter);
        mImagePickerGrid.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                //Load more when close to the end of the list, unless scrolled to the top
                if ((visibleItemCount*2 + firstVisibleItem >= totalItemCount)&&(firstVisibleItem!=0)) {
                    //Request the next page of stock photos
                    requestStockPhotos(mImagePickerAdapter.getCategory(),false);
                }
            }
        });

        //Set the listeners for the privacy settings
        setPrivacyButtonListeners();
        //Set the listeners for the header fields
        setHeaderButtonListeners();

        // Edit mode fills the fields from the stored team; create mode starts with Public selected
        // on both the button and the team.
        if(isEdit)
        {
            //Set the Listener for Create/Apply
            setApplyChangesButtonListener();
            setEditLayout();
        }
        else
        {
            setCreateButtonListener();
            //Select the public button
            mPublicButton.setSelected(true);
            mPublicLabel.setTextColor(mEnabledColor);
            mTeam.setPrivacyLevel(Team.PrivacyLevel.PUBLIC);
        }

        // A positive org id on the intent ties the new team to that organization and reveals the
        // availability buttons. The second branch fires only if a new Team already reports an
        // organization id.
        if(!isEdit && getIntent() != null && getIntent().getIntExtra(EXTRA_ORG_ID,-1) > 0)
        {
            mTeam.setOrganizationId(getIntent().getIntExtra(EXTRA_ORG_ID,-1));
            setAvailabilityLayout();
        }
        else if(!isEdit && mTeam.getOrganization() != null && mTeam.getOrganization().getId() != null)
        {
            setAvailabilityLayout();
        }

        // Called last so the header reflects the privacy level set by whichever branch ran above.
        updatePrivacyLabel();

    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        /**Clear the cache from LkImageLoader*/
        LkImageLoader.get().clearMemoryCacheSet("IMAGE_PICKER");
    }

    /**
     * The refresh item must be initialized here before startLoadingIndicator has a view to
     * animate. Returning true shows the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        //Initiate the refresh item in action bar
        mRefreshItem.initialize(menu,null);
        //Format the item
        mRefreshItem.setLRPadding(7);

        //Reveal the item
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Every result goes to both selectors; the activity itself does not filter by request
        // code.
        super.onActivityResult(requestCode, resultCode, data);
        /**Invoke the avatar MediaSelector*/
        mAvatarSelector.handleActivityResult(requestCode, resultCode, data);
        /**Invoke the cover photo MediaSelector*/
        mCoverSelector.handleActivityResult(requestCode,resultCode,data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // Runs only while the picker is open and the orientation really changed. The grid is
        // emptied and the first page of the current category is asked for again. That request
        // resets mPickerInitialized, so initImagePicker reruns and snaps the panel open with no
        // animation. If a page load is still running, the request is dropped.
        if((mPickerOpen) && (mCurrentOrientation != newConfig.orientation)){
            //Clear the adapter
            mImagePickerAdapter.clear();
            mImagePickerAdapter.notifyDataSetChanged();
            mImagePickerGrid.setAdapter(mImagePickerAdapter);
            //Pull the first page of current category
            requestStockPhotos(mCurrentCategory, true);

            mCurrentOrientation = newConfig.orientation;
        }
    }

    @Override public void onResume()
    {
        super.onResume();
        LkEvents.log("CreateTeamActivity","Resumed.",LkEvents.BREADCRUMB);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Only the home item is handled; any other item returns false.
        boolean result = false;
        switch(item.getItemId())
        {
            case android.R.id.home:
                // The keyboard is hidden before leaving through the same path as the back button.
                hideKeyboard();
                finishWithUnsavedChangesPrompt();
                result = true;
                break;
        }
        return result;
    }

    @Override
    public void onBackPressed()
    {
        // Back is routed through the prompt so that leaving during a save asks first.
        finishWithUnsavedChangesPrompt();
    }

    @Override
    public void startLoadingIndicator()
    {
        if (mRefreshItem!=null) mRefreshItem.setLoadingState(true);
    }

    @Override
    public void stopLoadingIndicator()
    {
        if(mRefreshItem!=null) mRefreshItem.setLoadingState(false);
    }

    /**
     * Initializes all the views elements from the xml layout.
     */
    private void initViews()
    {
        mCoverPhotoImages = (ImageView) findViewById(R.id.create_team_cover_photo_image);
        mCoverPhotoPreviewImage = (ImageView) findViewById(R.id.create_team_cover_photo_preview_image);
        mAvatarImage = (RoundedImageView) findViewById(R.id.create_team_avatar_image);
        mAvatarPreviewImage = (RoundedImageView) findViewById(R.id.create_team_avatar_preview_image);
        mPrivacyLayout = (LinearLayout) findViewById(R.id.create_team_privacy_layout);
        mPublicButton = (RelativeLayout) findViewById(R.id.create_team_public_button);
        mInviteOnlyButton = (RelativeLayout) findViewById(R.id.create_team_invite_only_button);
        mSecretButton = (RelativeLayout) findViewById(R.id.create_team_secret_button);
        mAvailabilityLayout = (LinearLayout) findViewById(R.id.create_team_availability_layout);
        mAvailabilityHeaderLabel = (TextView) findViewById(R.id.create_team_availability_header_label);
        mEveryoneButton = (Button) findViewById(R.id.create_team_everyone_label);
        mOrgOnlyButton = (Button) findViewById(R.id.create_team_org_only_label);
        mCreateTeamLayout = (RelativeLayout) findViewById(R.id.create_team_layout);
        mSetAvatarButton = (Button) findViewById(R.id.create_team_set_avatar_button);
        mSetCoverButton = (Button) findViewById(R.id.create_team_set_cover_button);
        mCancelButton = (Button) findViewById(R.id.create_team_cancel_button);
        mConfirmButton = (Button) findViewById(R.id.create_team_confirm_button);
        mApplyButton = (Button) findViewById(R.id.create_team_create_button);
        mNameField = (EditText) findViewById(R.id.create_team_name_field);
        mDescriptionField = (EditText) findViewById(R.id.create_team_desc_field);
        mPrivacyHeaderLabel = (TextView) findViewById(R.id.create_team_privacy_header_label);
        mPublicLabel = (TextView) findViewById(R.id.create_team_public_label);
        mInviteOnlyLabel = (TextView) findViewById(R.id.create_team_invite_only_label);
        mSecretLabel = (TextView) findViewById(R.id.create_team_secret_label);
        mApplyLoader = (ProgressBar) findViewById(R.id.create_team_button_loader);

        mImagePickerLayout = (FrameLayout) findViewById(R.id.create_team_image_picker_layout);
        mImagePickerGrid = (GridView) findViewById(R.id.create_team_image_picker_grid);
    }

    /**
     * Populates the edit fields
     */
    private void setEditLayout(){
        mNameField.setText(mTeam.getName());
        mDescriptionField.setText(mTeam.getDescription());

        mApplyButton.setText(getString(R.string.create_team_apply_changes));

        if(mTeam.getPrivacyLevel().equals("secret")){
            mPrivacyHeaderLabel.setVisibility(View.GONE);
            mPrivacyLayout.setVisibility(View.GONE);
            // Stores the level again as the enum so that updatePrivacyLabel, which reads
            // getPrivacyLevelEnum, sees Secret.
            mTeam.setPrivacyLevel(Team.PrivacyLevel.SECRET);
        }
        else
        {
            mSecretButton.setVisibility(View.GONE);
            // Any level other than Public, when it is not "secret", is shown as Invite Only.
            if(mTeam.getPrivacyLevelEnum().equals(Team.PrivacyLevel.PUBLIC))
            {
                mPublicButton.setSelected(true);
                mPublicLabel.setTextColor(mEnabledColor);
            }
            else
            {
                mInviteOnlyButton.setSelected(true);
                mInviteOnlyLabel.setTextColor(mEnabledColor);
            }
        }
        if(mTeam.getCover() != null)
        {
            // Loads the team's current cover into the header image. The load callback switches it
            // to centre-crop once the bitmap arrives.
            final ImageLoadable il = new ImageLoadable(mTeam.getCover().getMediumUrl(),mCoverPhotoImages,0,false,true);
            il.setOnLoadListener(new ImageLoadable.OnLoadListener() {
                @Override
                public boolean onLoad(Bitmap bitmap) {
                    mCoverPhotoImages.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    return false;
                }
            });
            LkImageLoader.get().displayImageLoadable(il);
        }

        if(mTeam.getIcon() != null)
        {
            final ImageLoadable il = new ImageLoadable(mTeam.getIcon().getMediumUrl(),mAvatarImage,0,false,true);
            il.setOnLoadListener(new ImageLoadable.OnLoadListener() {
                @Override
                public boolean onLoad(Bitmap bitmap) {
                    // Avatar formatting is applied again when the icon finishes loading.
                    formatImageForAvatar(mAvatarImage);
                    return false;
                }
            });
            LkImageLoader.get().displayImageLoadable(il);
        }

    }

    /**
     * Any change to availability goes through here. The initial choice comes from
     * getOrganizationLimited, where limited means Org Only. Each button updates both the highlight
     * and the team's organizationLimited flag. In the code shown, the header and buttons are made
     * visible only by this method.
     */
    private void setAvailabilityLayout()
    {
        setAvailabilityOption(!mTeam.getOrganizationLimited());
        mOrgOnlyButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                setAvailabilityOption(false);
                mTeam.setOrganizationLimited(true);
            }
        });
        mEveryoneButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                setAvailabilityOption(true);
                mTeam.setOrganizationLimited(false);
            }
        });
        mAvailabilityHeaderLabel.setVisibility(View.VISIBLE);
        mAvailabilityLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Keeps exactly one availability button selected. For example, everyone=true makes Everyone
     * selected in the enabled colour and Org Only grey.
     */
    private void setAvailabilityOption(boolean everyone)
    {
        mOrgOnlyButton.setSelected(!everyone);
        mEveryoneButton.setSelected(everyone);

        mOrgOnlyButton.setTextColor(everyone?mDisabledColor:mEnabledColor);
        mEveryoneButton.setTextColor(everyone?mEnabledColor:mDisabledColor);
    }

    /**
     * Sets the on click listener for the Avatar/Cover buttons.
     */
    private void setHeaderButtonListeners()
    {
        // Both buttons open the same picker and differ only in the category passed.
        mSetAvatarButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openImagePicker(StockPhoto.Categories.AVATAR);
            }

        });

        mSetCoverButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openImagePicker(StockPhoto.Categories.COVER);
            }

        });
    }

    /**
     * Sets the on click listener for the create button
     */
    private void setCreateButtonListener()
    {
        // On success the result carries the new team id, this screen finishes, and the new team's
        // screen is started. Errors that carry queryable data go to processValidation; others show
        // the server message, and a missing response shows a generic error. Every onDataUpdate
        // path then restores the Create label and clears mIsSaving, and onNoResponse does the
        // same.
        mApplyButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                final ApiHttpManager.ResponseListener<TeamResponse> listener = new ApiHttpManager.ResponseListener<TeamResponse>(CreateTeamActivity.this)
                {

                    @Override
                    public void onDataUpdate(ApiResponse<TeamResponse> res)
                    {
                        if(res != null && res.getData() != null)
                        {
                            if (res.isSuccessful())
                            {
                                CreateTeamActivity.this.setResult(RESULT_OK, new Intent().putExtra(RESULT_TEAM_ID, res.getData().getTeam().getId()));
                                CreateTeamActivity.this.finish();
                                TeamActivity.start(CreateTeamActivity.this, res.getData().getTeam().getId(), true);
                            }
                            else if(res.getData().getError() != null)
                            {
                                LkError err = res.getData().getError();
                                if(err.getQueryableData() != null && err.getQueryableData().length() > 0)
                                {
                                    processValidation(err.getQueryableData());
                                }
                                else
                                {
                                    Utils.makeCenterToast(CreateTeamActivity.this, res.getData().getError().getMessage());
                                }
                            }
                        }
                        else
                        {
                            Utils.makeCenterToast(CreateTeamActivity.this,getString(R.string.create_team_error_creating_team));
                        }

                        mIsSaving = false;
                        mApplyButton.setText(getString(R.string.create_team_create_team));
                        mApplyButton.setEnabled(true);
                        mApplyLoader.setVisibility( View.GONE );
                        stopLoadingIndicator();
                    }

                    @Override
                    public void onNoResponse()
                    {
                        mIsSaving = false;
                        mApplyButton.setText(getString(R.string.create_team_create_team));
                        mApplyButton.setEnabled(true);
                        mApplyLoader.setVisibility( View.GONE );
                        stopLoadingIndicator();
                    }
                };

                //Update the team object with new name/descriptions
                mTeam.setName(mNameField.getText().toString());
                mTeam.setDescription(mDescriptionField.getText().toString());
                mIsSaving = true;
                // The label is blanked and the button disabled so the inline loader shows in its
                // place and a second tap cannot send a duplicate request.
                mApplyButton.setText("");
                mApplyButton.setEnabled(false);
                startLoadingIndicator();
                mApplyLoader.setVisibility(View.VISIBLE);
                TeamController.create(listener, mTeam);
            }

        });
    }

    /**
     * Runs in two steps. The first update is sent, and its reply is synced into TeamManager. If
     * the synced team still holds a cover or icon bitmap, or a token that Utils.hasNoValue does
     * not treat as empty, a second updateMultipart is sent and the screen finishes only after that
     * reply. Otherwise it finishes after the first.
     */
    private void setApplyChangesButtonListener()
    {
        mApplyButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                final ApiHttpManager.ResponseListener<TeamResponse> listener = new ApiHttpManager.ResponseListener<TeamResponse>(CreateTeamActivity.this)
                {

                    @Override
                    public void onDataUpdate(ApiResponse<TeamResponse> res)
                    {
                        if(res != null && res.getData() != null)
                        {
                            if (res.isSuccessful())
                            {
                                // mTeam is replaced by the synced object, so the image check on
                                // the next line reads the returned team, not the one that was
                                // sent.
                                mTeam = TeamManager.syncTeam(res.getData().getTeam());
                                if(mTeam.getCoverBitmap() != null || mTeam.getIconBitmap() != null || !Utils.hasNoValue(mTeam.getCoverToken()) || !Utils.hasNoValue(mTeam.getIconToken()))
                                {                         final ApiHttpManager.ResponseListener<TeamResponse> listener = new ApiHttpManager.ResponseListener<TeamResponse>(CreateTeamActivity.this)
                                      {
                                          @Override
                                          public void onDataUpdate(ApiResponse<TeamResponse> res)
                                          {
                                              if(res != null && res.getData() != null)
                                              {
                                                  if (res.isSuccessful())
                                                  {
                                                      // The team is synced again from the second reply
                                                      // before its id is returned to the caller.
                                                      mTeam = TeamManager.syncTeam(res.getData().getTeam());
                                                      Utils.makeCenterToast(CreateTeamActivity.this,getString(R.string.create_team_team_updated));
                                                      /**Return the team id to the caller*/
                                                      Intent resultIntent = new Intent();
                                                      resultIntent.putExtra(CreateTeamActivity.RESULT_TEAM_ID, mTeam.getId());
                                                      CreateTeamActivity.this.setResult(RESULT_OK, resultIntent);

                                                      CreateTeamActivity.this.finish();
                                                  }
                                                  else if(res.getData().getError() != null)
                                                  {
                                                      LkError err = res.getData().getError();
                                                      if(err.getQueryableData() != null && err.getQueryableData().length() > 0)
                                                      {
                                                          processValidation(err.getQueryableData());
                                                      }
                                                      else
                                                      {
                                                          Utils.makeCenterToast(CreateTeamActivity.this, res.getData().getError().getMessage());
                                                      }
                                                  }
                                              }
                                              else
                                              {
                                                  Utils.makeCenterToast(CreateTeamActivity.this,getString(R.string.create_team_error_applying));
                                              }

                                              // Reached on every path of the second reply, so the
                                              // button is usable again after success, a validation
                                              // error or an empty response.
                                              resetApplyChangesIndicators();
                                          }

                                          @Override
                                          public void onNoResponse() {
                                              resetApplyChangesIndicators();
                                          }
                                      };
                                      TeamController.updateMultipart(listener, mTeam);
                                }
                                else
                                {
                                    // No image data is left to send, so the result is returned
                                    // straight after the first update.
                                    resetApplyChangesIndicators();
                                    Utils.makeCenterToast(CreateTeamActivity.this,getString(R.string.create_team_team_updated));
                                    CreateTeamActivity.this.setResult(RESULT_OK, new Intent().putExtra(CreateTeamActivity.RESULT_TEAM_ID, mTeam.getId()));
                                    CreateTeamActivity.this.finish();
                                }

                            }
                            else if(res.getData().getError() != null)
                            {
                                LkError err = res.getData().getError();
                                if(err.getQueryableData() != null && err.getQueryableData().length() > 0)
                                {
                                    processValidation(err.getQueryableData());
                                }
                                else
                                {
                                    Utils.makeCenterToast(CreateTeamActivity.this, res.getData().getError().getMessage());
                                }
                                // After an error the indicators are reset so the user can correct
                                // the fields and try again.
                                resetApplyChangesIndicators();
                            }
                        }
                        else
                        {
                            Utils.makeCenterToast(CreateTeamActivity.this,getString(R.string.create_team_error_applying));
                            resetApplyChangesIndicators();
                        }
                    }

                    @Override
                    public void onNoResponse()
                    {
                        resetApplyChangesIndicators();
                    }

                };

                //Update the team object with new name/descriptions
                mTeam.setName(mNameField.getText().toString());
                mTeam.setDescription(mDescriptionField.getText().toString());
                mIsSaving = true;


                mApplyButton.setText("");

                mApplyButton.setEnabled(false);

                startLoadingIndicator();
                mApplyLoader.setVisibility( View.VISIBLE );

                TeamController.updateMultipart(listener, mTeam);
            }

        });
    }

    /**Resets the loading indicators and label on the Create/ Apply Changes Button*/
    private void resetApplyChangesIndicators()
    {
        mIsSaving = false;
        mApplyButton.setText(getString(R.string.create_team_apply_changes));
        mApplyButton.setEnabled(true);
        mApplyLoader.setVisibility( View.GONE );
        stopLoadingIndicator();
    }
    /**
     * Sets the Listener for the privacy buttons
     */
    private void setPrivacyButtonListeners()
    {
        // Each of the three handlers makes its button the only selected one and its label the only
        // one in the enabled colour. It then stores the matching level on the team and refreshes
        // the header text.
        mPublicButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                /**Change the visibility*/
                mPublicButton.setSelected(true);
                mInviteOnlyButton.setSelected(false);
                mSecretButton.setSelected(false);
                mPublicLabel.setTextColor(mEnabledColor);
                mInviteOnlyLabel.setTextColor(mDisabledColor);
                mSecretLabel.setTextColor(mDisabledColor);
                /**Update the Team Object*/
                mTeam.setPrivacyLevel(Team.PrivacyLevel.PUBLIC);
                updatePrivacyLabel();
            }
        });

        mInviteOnlyButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                mPublicButton.setSelected(false);
                mInviteOnlyButton.setSelected(true);
                mSecretButton.setSelected(false);
                mPublicLabel.setTextColor(mDisabledColor);
                mInviteOnlyLabel.setTextColor(mEnabledColor);
                mSecretLabel.setTextColor(mDisabledColor);

                mTeam.setPrivacyLevel(Team.PrivacyLevel.INVITE_ONLY);
                updatePrivacyLabel();
            }
        });

        mSecretButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                mPublicButton.setSelected(false);
                mInviteOnlyButton.setSelected(false);
                mSecretButton.setSelected(true);
                mPublicLabel.setTextColor(mDisabledColor);
                mInviteOnlyLabel.setTextColor(mDisabledColor);
                mSecretLabel.setTextColor(mEnabledColor);

                mTeam.setPrivacyLevel(Team.PrivacyLevel.SECRET);
                updatePrivacyLabel();
            }
        });
    }

    private void updatePrivacyLabel()
    {
        Team.PrivacyLevel level = mTeam.getPrivacyLevelEnum();
        // Fills the formatted resource string with the level's friendly name and description. The
        // result is parsed as HTML so that markup in the string resource is rendered.
        String privacyLevel = String.format(getString(R.string.create_team_privacy_level), level.getFriendlyName(this),level.getDesc(this));
        mPrivacyHeaderLabel.setText(Html.fromHtml(privacyLevel));
    }

    private void openImagePicker(StockPhoto.Categories category)
    {
        // Cover uses the cover selector and any other category uses the avatar selector, so
        // uploads reach the matching listener.
        if (category.equals(StockPhoto.Categories.COVER)){
                mImagePickerAdapter.setMediaSelector(mCoverSelector);
                mImagePickerAdapter.setCategory(StockPhoto.Categories.COVER);
        }
        else{
            mImagePickerAdapter.setMediaSelector(mAvatarSelector);
            mImagePickerAdapter.setCategory(StockPhoto.Categories.AVATAR);
        }

        mCurrentCategory = category;
        mNewItemSelected = false;
        hideKeyboard();
        // The panel does not open here. It opens when this first-page request succeeds and calls
        // initImagePicker, so a failed first page leaves the picker closed.
        requestStockPhotos(category,true);
    }

    private void requestStockPhotos(StockPhoto.Categories category,boolean getFirstPage)
    {
        // A call made while another page is loading is dropped, not queued. Without getFirstPage
        // it is also dropped once the last page has been seen.
        if(!mIsListLoading) // Only request if not already loading
        {
            if(mMoreItemsAvailable || getFirstPage) {
                ApiHttpManager.ResponseListener<StockPhotosResponse> listener = new ApiHttpManager.ResponseListener<StockPhotosResponse>(this) {
                    @Override
                    public void onDataUpdate(ApiResponse<StockPhotosResponse> res) {
                        try {
                            if (res != null && res.isSuccessful() && res.getData() != null) {
                                // On the first page of a session the grid is scrolled to the top
                                // and the previous items are removed; later pages are appended.
                                if (mImagePickerGrid.getChildCount() > 0 && !mPickerInitialized) {
                                    mImagePickerGrid.setSelection(0);
                                    mImagePickerAdapter.clear();
                                }

                                mImagePickerAdapter.addAll(res.getData().getStockPhotos());

                                // The first successful page of each session opens the panel,
                                // because requestStockPhotos set mPickerInitialized to false for
                                // first-page calls.
                                if (!mPickerInitialized) {
                                    initImagePicker(category);
                                }

                                Pagination pg = res.getData().getMeta().getPagination();
                                if (pg != null) {
                                    // For example, page 2 that is not the last sets mNextPage to
                                    // 3. On the last page further scroll requests are ignored
                                    // until a first page is asked for again. With no pagination
                                    // both values keep their old state.
                                    mMoreItemsAvailable = !pg.getIsLastPage();
                                    if (mMoreItemsAvailable) {
                                        mNextPage = pg.getPage() + 1;
                                    }
                                } else if (pg == null) {

                                    LkLog.d("PAGINATION","Pagination is null!");
                                }
                            } else {
                                Utils.makeCenterToast(CreateTeamActivity.this, getString(R.string.create_team_error_load_photos));
                            }
                        }
                        catch(Exception e)
                        {
                            // Any exception while handling the reply, such as a
                            // NullPointerException from a missing meta object, shows the same
                            // toast as a failed request. The finally block clears mIsListLoading
                            // either way.
                            Utils.makeCenterToast(CreateTeamActivity.this, getString(R.string.create_team_error_load_photos));
                        }
                        finally
                        {
                            mIsListLoading = false;
                        }

                        stopLoadingIndicator();
                        // The image buttons are re-enabled after every reply, whether or not it
                        // succeeded.
                        mSetAvatarButton.setEnabled(true);
                        mSetCoverButton.setEnabled(true);
                    }

                    @Override
                    public void onNoResponse() {
                        mIsListLoading = false;
                        stopLoadingIndicator();
                        mSetAvatarButton.setEnabled(true);
                        mSetCoverButton.setEnabled(true);
                    }
                };

                // The paging state is reset before the request is built, so a first-page call
                // always asks for page 1.
                if (getFirstPage)
                {
                    //Reset the nextPage to 1
                    mPickerInitialized = false;
                    mNextPage = 1;
                    mMoreItemsAvailable = true;
                }
                mIsListLoading = true;
                startLoadingIndicator();
                // Both image buttons stay disabled while a page loads, so the other category
                // cannot be opened mid-request.
                mSetAvatarButton.setEnabled(false);
                mSetCoverButton.setEnabled(false);
                TeamController.requestStockPhotos(listener, category, STOCK_PHOTOS_PER_PAGE, mNextPage);
            }
        }
    }

    private void animateOpenPicker(final StockPhoto.Categories category)
    {
        // Hide the layout until the animation ends
        mImagePickerLayout.setVisibility(View.INVISIBLE);
        // Set the layout size match parent height initially (during animation)
        mImagePickerLayout.getLayoutParams().height = mCreateTeamLayout.getBottom();
        if(!mPickerOpen) {
            // The adapter's highlighted token is set from the team only on a first open. When the
            // panel is already open, such as on a rotation reload, the adapter keeps its current
            // selection.
            mImagePickerAdapter.setSelectedToken(category.equals(StockPhoto.Categories.COVER) ? mTeam.getCoverToken() : mTeam.getIconToken());
        }
        mImagePickerLayout.getLayoutParams().height = 0;
        // The panel starts collapsed at height 0 and spans to the bottom of the main layout, which
        // is the height the animation grows it to.
        mImagePickerLayout.layout(0, mImagePickerLayout.getTop(),mImagePickerLayout.getRight(),mCreateTeamLayout.getBottom());
        final int paddingSize = DimHelper.get().convertDPToPixels(4);
        // Avatar grids get a grey background with top padding only; cover grids get white with 4dp
        // of padding on every side.
        if(category == StockPhoto.Categories.AVATAR) {
            mImagePickerGrid.setBackgroundResource(R.color.grey_30);
            mImagePickerLayout.setPadding(0, paddingSize, 0, 0);
        }
        else{
            mImagePickerGrid.setBackgroundResource(R.color.white);
            mImagePickerLayout.setPadding(paddingSize,paddingSize,paddingSize,paddingSize);
        }

        //Expand the grid
        final DropDownAnimation expandAnim = new DropDownAnimation(mImagePickerLayout,mCreateTeamLayout.getBottom(),true);
        // A zero duration snaps an already open picker back into place instead of animating it
        // again.
        expandAnim.setDuration(mPickerOpen?0:300);
        expandAnim.setInterpolator(new DecelerateInterpolator());
        expandAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                //Execute pending image loading requests
                LkImageLoader.get().processDelayQueue();
                mImagePickerLayout.setVisibility(View.VISIBLE);
                mPickerOpen = true;
                showCancelConfirmButtons(category.equals(StockPhoto.Categories.COVER));
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // Delay mode is switched on before the animation starts, so the thumbnails of the first
        // page do not load during it.
        LkImageLoader.get().setDelayMode(true);
        mImagePickerLayout.startAnimation(expandAnim);
    }

    private void initImagePicker(final StockPhoto.Categories category)
    {
        // Set first, so later pages of this session append to the grid and do not call this method
        // again.
        mPickerInitialized = true;


        animateOpenPicker(category);
        mSetAvatarButton.setVisibility(View.INVISIBLE);
        mSetCoverButton.setVisibility(View.INVISIBLE);

        mConfirmButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // With no new pick, Confirm just closes the picker and leaves the team unchanged.
                if (mNewItemSelected)
                {
                    try
                    {
                        LkLog.d("IMAGE PICKER", "Catagory: " + category.getJsonName());
                        if (category.equals(StockPhoto.Categories.COVER))
                        {
                            // Reads back the bitmap that a stock download or an upload put in the
                            // preview. A missing or non-bitmap drawable throws and is caught
                            // below, so the team stays unchanged and the picker still closes.
                            final Bitmap bitmap = ((BitmapDrawable)mCoverPhotoPreviewImage.getDrawable()).getBitmap();

                            // A selected stock token wins over the bitmap. The other source is set
                            // to null so that only one of token or bitmap is left on the team.
                            if(mImagePickerAdapter.getSelectedToken() != null){
                                mTeam.setCoverToken(mImagePickerAdapter.getSelectedToken());
                                mTeam.setCoverBitmap(null);
                            }
                            else{
                                mTeam.setCoverBitmap(bitmap);
                                mTeam.setCoverToken(null);
                            }

                            mCoverPhotoImages.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            mCoverPhotoImages.setImageBitmap(bitmap);
                            mCoverPhotoPreviewImage.setImageBitmap(null);
                        }
                        else
                        {
                            if(mImagePickerAdapter.getSelectedToken() != null){
                                mTeam.setIconToken(mImagePickerAdapter.getSelectedToken());
                                mTeam.setIconBitmap(null);
                            }
                            else{
                                // Avatars use mAvatarBitmap, not the preview drawable, because
                                // both grid picks and uploads store their bitmap there.
                                mTeam.setIconBitmap(mAvatarBitmap);
                                mTeam.setIconToken(null);
                            }

                            formatImageForAvatar(mAvatarImage);
                            mAvatarImage.setImageBitmap(mAvatarBitmap);
                            mAvatarPreviewImage.setImageBitmap(null);
                        }
                        mNewItemSelected = false;
                    }
                    catch (Exception e)
                    {
                        LkLog.d("IMAGE PICKER", "Exception: " + e.getMessage());
                    }
                }

                closeImagePicker();
            }
        });

        mImagePickerAdapter.setOnImageSelectedListener(new ImagePickerAdapter.OnImageSelectedListener() {
            // Avatar picks arrive as a bitmap and are previewed at once in place of the current
            // avatar.
            public void OnAvatarSelected(Bitmap bitmap)
            {
                if (bitmap != null)
                {
                    mConfirmButton.setVisibility(View.VISIBLE);
                    mAvatarPreviewImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    mAvatarPreviewImage.setImageBitmap(bitmap);
                    mAvatarPreviewImage.setVisibility(View.VISIBLE);
                    mAvatarImage.setVisibility(View.INVISIBLE);

                    mAvatarBitmap = bitmap;
                    mNewItemSelected = true;
                }
            }

            // Cover picks arrive as a URL and are downloaded into the preview. Confirm is disabled
            // until the download callback enables it and marks the pick.
            public void OnCoverSelected(String url)
            {
                startLoadingIndicator();
                mConfirmButton.setEnabled(false);
                Utils.downloadBitmap(url, mCoverPhotoPreviewImage, true, false, new ImageLoadable.OnLoadListener() {
                    @Override
                    public boolean onLoad(Bitmap bitmap)
                    {
                        stopLoadingIndicator();
                        mConfirmButton.setEnabled(true);
                        mConfirmButton.setVisibility(View.VISIBLE);
                        mNewItemSelected = true;
                        return false;
                    }
                });
            }
        });
    }

    private void closeImagePicker()
    {
        // The team object is not touched here, so confirmed choices stay on it and unconfirmed
        // previews are discarded.
        mPickerOpen = false;
        mNewItemSelected = false;
        mImagePickerLayout.setVisibility(View.INVISIBLE);
        mImagePickerAdapter.clear();
        mSetAvatarButton.setVisibility(View.VISIBLE);
        mSetCoverButton.setVisibility(View.VISIBLE);
        mSetAvatarButton.setEnabled(true);
        mSetCoverButton.setEnabled(true);
        mCancelButton.setVisibility(View.INVISIBLE);
        mConfirmButton.setVisibility(View.INVISIBLE);
        mAvatarImage.setVisibility(View.VISIBLE);
        mAvatarPreviewImage.setVisibility(View.INVISIBLE);
        mAvatarPreviewImage.setImageBitmap(null);
        mCoverPhotoPreviewImage.setImageBitmap(null);
    }

    private void showCancelConfirmButtons(boolean isCover)
    {
        mCancelButton.setVisibility(View.VISIBLE);
        // Confirm is shown when there is a new pick, a stock token is selected, or the team
        // already holds a bitmap for this category. For example, reopening the cover picker after
        // confirming an uploaded photo finds a cover bitmap, so Confirm is visible.
        boolean showConfirm = mNewItemSelected || mImagePickerAdapter.getSelectedToken() != null ||(isCover && mTeam.getCoverBitmap() != null) || (!isCover && mTeam.getIconBitmap() != null);
        mConfirmButton.setVisibility(!showConfirm?View.INVISIBLE:View.VISIBLE);
        mCancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mNewItemSelected = false;
                // Pending image loads are cancelled, and Confirm is re-enabled in case
                // OnCoverSelected had disabled it while downloading.
                LkImageLoader.get().cancel();
                mConfirmButton.setEnabled(true);
                stopLoadingIndicator();
                closeImagePicker();
            }
        });
    }

    private MediaSelector.OnMediaSelectListener getAvatarUploadListener()
    {
        return new MediaSelector.OnMediaSelectListener() {
            @Override
            public void onStartLoading()
            {

            }

            @Override
            public void onStopLoading()
            {

            }

            @Override
            public void onMediaSelect(Bitmap bitmap)
            {
                // A null bitmap means the selection failed and only a toast is shown; the loading
                // indicator is stopped in both cases.
                if(bitmap == null)
                {
                    Toast.makeText(CreateTeamActivity.this, getString(R.string.generic_unable_to_upload_image), Toast.LENGTH_LONG).show();
                }
                else
                {
                    // The adapter's token is cleared so that Confirm stores this uploaded bitmap
                    // and not a previously highlighted stock photo.
                    mImagePickerAdapter.setSelectedToken(null);
                    mAvatarBitmap = bitmap;
                    formatImageForAvatar(mAvatarPreviewImage);
                    mAvatarPreviewImage.setImageBitmap(bitmap);
                    mAvatarPreviewImage.setVisibility(View.VISIBLE);
                    mConfirmButton.setVisibility(View.VISIBLE);
                    mNewItemSelected = true;
                }

                stopLoadingIndicator();
            }
        };
    }

    private MediaSelector.OnMediaSelectListener getCoverPhotoUploadListener()
    {
        // Works like the avatar listener, but the bitmap lives only in the cover preview view, and
        // Confirm reads it back from there.
        return new MediaSelector.OnMediaSelectListener() {
            @Override
            public void onStartLoading()
            {

            }

            @Override
            public void onStopLoading()
            {

            }

            @Override
            public void onMediaSelect(Bitmap bitmap)
            {
                if(bitmap == null)
                {
                    Toast.makeText(CreateTeamActivity.this, getString(R.string.generic_unable_to_upload_image), Toast.LENGTH_LONG).show();
                }
                else
                {
                    mImagePickerAdapter.setSelectedToken(null);
                    mCoverPhotoPreviewImage.setImageBitmap(bitmap);
                    mCoverPhotoPreviewImage.setVisibility(View.VISIBLE);
                    mConfirmButton.setVisibility(View.VISIBLE);
                    mNewItemSelected = true;
                }
                stopLoadingIndicator();
            }
        };
    }

    private void hideKeyboard()
    {
        InputMethodManager kb = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // Any attached view can supply the window token; the cover image is used here.
        kb.hideSoftInputFromWindow(mCoverPhotoImages.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Applies formatting to RoundedImageView objects to work as avatar images.
     */
    private void formatImageForAvatar(RoundedImageView image)
    {
        // Centre-crop with a 32dp corner radius and a 1dp border gives the round avatar look. It
        // is applied again after new bitmaps are loaded.
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setCornerRadius(DimHelper.get().convertDPToPixels(32));
        image.setBorderWidth(DimHelper.get().convertDPToPixels(1));
        image.setBorderColor(getResources().getColor(R.color.grey_5c));
        image.setBackgroundDrawable(null);
    }


    private void processValidation(JSONObject data)
    {
        try
        {
            // Expects {"error":{"validation":{field:[messages]}}}. Any other shape throws
            // JSONException, which shows the generic error toast.
            JSONObject validation = data.getJSONObject("error").getJSONObject("validation");
            Iterator<?> keys = validation.keys();
            String errors = "";
            while( keys.hasNext() )
            {
                String key = (String) keys.next();
                // Only array values are used, and only their first message. For example,
                // {"name":["is too short"]} gives "Name is too short". Messages from several
                // fields are joined with no separator between them.
                if(key != null && validation.get(key) instanceof JSONArray)
                {
                    //Get the array
                    JSONArray jsonArray =  (JSONArray)validation.get(key);
                    if(jsonArray.length()>0) {
                        errors += String.format("%s %s", Utils.capitalize(key), jsonArray.get(0).toString());
                    }
                }
            }
            Utils.makeCenterToast(CreateTeamActivity.this, errors);
        }
        catch (JSONException e)
        {
            Utils.makeCenterToast(CreateTeamActivity.this, getString(R.string.create_team_error_applying));
        }
    }

    private void finishWithUnsavedChangesPrompt(){
        // While a save is running, Yes leaves the screen and No only dismisses the dialog. When
        // nothing is saving the screen finishes at once, with no prompt.
        if(mIsSaving){
            AlertDialog.Builder adb = new AlertDialog.Builder(CreateTeamActivity.this);
            adb.setTitle(getString(R.string.create_team_dialog_save_in_progress));
            adb.setMessage(getString(R.string.create_team_dialog_continue));
            adb.setNegativeButton(getString(R.string.generic_no), new AlertDialog.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    //Just dismiss the dialog
                }
            });
            adb.setPositiveButton(getString(R.string.generic_yes), new AlertDialog.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    //Return to parent
                    CreateTeamActivity.this.finish();
                }
            });
            adb.show();
        }
        else
        {
            CreateTeamActivity.this.finish();
        }
    }

}
