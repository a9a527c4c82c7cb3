/*
 * Lists organizations in an endless list. Each row shows the organization's name, the user's
 * membership role and the logo. The list loads through OrgController.requestAll, and the render
 * listener fills each row. Tapping a row opens that organization for a result. When that screen
 * returns RESULT_OK, or on refresh, the list is cleared and loaded again from the start.
 */
package com.dalnomex.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.dalnomex.android.api.ApiHttpManager;
import com.dalnomex.android.api.controllers.ApiQueryListener;
import com.dalnomex.android.api.controllers.OrgController;
import com.dalnomex.android.api.models.Organization;
import com.dalnomex.android.api.models.responses.OrgsResponse;
import com.dalnomex.android.lazylist.ImageLoadable;
import com.dalnomex.android.views.InfiniteListView;
import com.makeramen.rounded.RoundedImageView;

public class OrgsActivity
    extends Activity
    implements LkActivity.OnRefreshListener  {

    private OrgsListView mListView;

    /**
     * Typed InfiniteListView for Organization rows. It has only the code constructor.
     */
    public class OrgsListView
        extends InfiniteListView<Organization, OrgsResponse> {

        public OrgsListView(Context context) {
            super(context);
        }
    }

    /**
     * Holds the subviews of one org_item row. It is rebuilt on every render because the row's tag
     * stores its position.
     */
    public class OrgViewHolder {
        protected TextView categoryLabel;
        protected View categoryDivider;
        protected RoundedImageView profilePicImage;
        protected TextView nameLabel;
        protected TextView membershipLabel;
        protected View bottomDivider;

        public OrgViewHolder(View view) {
            categoryLabel = (TextView) view.findViewById(R.id.org_item_category_label);
            categoryDivider = view.findViewById(R.id.org_item_category_divider);
            profilePicImage = (RoundedImageView) view.findViewById(R.id.org_item_profile_pic_image);
            nameLabel = (TextView) view.findViewById(R.id.org_item_name_label);
            membershipLabel = (TextView) view.findViewById(R.id.org_item_membership_label);
            bottomDivider = view.findViewById(R.id.org_item_bottom_divider);
        }
    }

    public static void start(Context context) {
        Intent i = new Intent(context, OrgsActivity.class);
        context.startActivity(i);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LkEvents.log("OrgsActivity", "Init.", LkEvents.BREADCRUMB);
        super.onCreate(savedInstanceState);

        ActionBar actionBar = this.getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setTitle(this.getString(R.string.orgs_actionbar_title));

        mListView = new OrgsListView(this);
        mListView.setBackgroundResource(R.color.app_light_bg);
        this.setContentView(mListView);
        mListView.setApiListener(new ApiQueryListener<OrgsResponse>() {
            @Override
            public void requestAll(ApiHttpManager.ResponseListener<OrgsResponse> listener, int pageIdx, int pageSize) {
                // Only the listener is forwarded. The page index and page size are not passed on.
                OrgController.requestAll(listener);
            }

            @Override
            public void search(ApiHttpManager.ResponseListener<OrgsResponse> listener, String query, int pageIdx, int pageSize) { }
        });

        mListView.setOnRenderViewListener(new InfiniteListView.OnRenderViewListener<Organization>() {
            @Override
            public View onRenderView(final int position, final Organization org, View convertView, ViewGroup parent) {
                boolean loadImage = false;
                if (null == convertView) {
                    convertView = OrgsActivity.this.getLayoutInflater().inflate(R.layout.org_item, null);
                    loadImage = true;
                }
                else {
                    // Same rule as for member rows: a recycled view re-renders its image only when
                    // its stored position differs from the one it now shows.
                    loadImage = convertView.getTag() == null || !convertView.getTag().equals(position);
                }

                convertView.setTag(position);

                OrgViewHolder vh = new OrgViewHolder(convertView);

                // Category headings are always hidden on this screen.
                vh.categoryLabel.setVisibility(View.GONE);
                vh.categoryDivider.setVisibility(View.GONE);

                // Name label
                vh.nameLabel.setText(org.getName());

                // Membership label
                vh.membershipLabel.setText(Utils.capitalize(org.getMyMembership().getRoleString()));

                // Profile pic
                vh.profilePicImage.setImageBitmap(null);
                // Rounded corners of 5, unlike the square member photos.
                vh.profilePicImage.setCornerRadius(5);
                vh.profilePicImage.setBorderWidth(DimHelper.get().convertDPToPixels(1));
                vh.profilePicImage.setBorderColor(OrgsActivity.this.getResources().getColor(R.color.grey_cf));
                LkImageLoader.get().displayImageLoadable(
                    new ImageLoadable(
                            org.getLogoUrls().getLarge(),
                            vh.profilePicImage,
                            0, false, loadImage));

                // Open org
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent orgIntent = OrgActivity.getStartIntent(
                                OrgsActivity.this, org.getId());
                        // 1114 is the request code that onActivityResult checks.
                        OrgsActivity.this.startActivityForResult(orgIntent, 1114);
                    }
                });

                return convertView;
            }
        });

        mListView.startLoading();
    }

    @Override
    public void onResume() {
        super.onResume();
        LkEvents.log("OrgsActivity", "Resume.", LkEvents.BREADCRUMB);
    }

    @Override
    public void onRefresh() {
        // Clears the old rows so that loading begins again from the first page.
        mListView.clearAll();
        mListView.startLoading();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // An organization screen that returns RESULT_OK triggers a full reload, so changes made
        // there show in the list.
        if (requestCode == 1114 &&
            resultCode == OrgActivity.RESULT_OK) {
            mListView.clearAll();
            mListView.startLoading();
        }
    }

    /**
     * Only the home/up item is handled, and it closes the screen. Any other item returns false.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case android.R.id.home:
                handled = true;
                finish();
                break;
        }

        return handled;
    }
}
