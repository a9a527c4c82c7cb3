/*
 * Builds the pages of a horizontally snapping profile header: a title page and a description page,
 * each inflated once, tagged with a holder of its child views and handed to the base class through
 * addItemView. The add methods first look a page up by its root id, so repeated calls return the
 * existing holder instead of adding a second copy. requiresVerticalScrolling reads the description
 * page's own scroll state so a caller can tell whether a vertical gesture belongs to that page.
 */
package com.dalnomex.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dalnomex.android.LkLog;
import com.dalnomex.android.R;

public class ProfileSnappingScrollView extends SnappingHorizontalScrollView {

    private Context mContext;

    public ProfileSnappingScrollView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public ProfileSnappingScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ProfileSnappingScrollView(Context context) {
        super(context);
        init(context);
    }

    /**
     * Returns the title page's holder, creating the page on the first call; the holder lives in
     * the view tag, so later calls recover it without new lookups.
     */
    public TitlePageViewHolder addTitleView() {
        View titlePageView = findViewById(R.id.header_page_title_layout);
        TitlePageViewHolder vh;
        if (titlePageView == null) {
            // Inflated with attachToRoot false so the page is added only once, through
            // addItemView.
            titlePageView = LayoutInflater.from(mContext).inflate(
                    R.layout.header_page_title_layout, this, false);
            vh = new TitlePageViewHolder(titlePageView, "titlePage");
            titlePageView.setTag(vh);
            addItemView(titlePageView);
        } else {
            vh = (TitlePageViewHolder) titlePageView.getTag();
        }
        return vh;
    }

    public DescPageViewHolder addDescriptionView() {
        View descPageView = findViewById(R.id.header_page_desc_layout);
        DescPageViewHolder vh;
        if (descPageView == null) {
            descPageView = LayoutInflater.from(mContext).inflate(
                    R.layout.header_page_desc_layout, this, false);
            vh = new DescPageViewHolder(descPageView, "descPage");
            descPageView.setTag(vh);
            addItemView(descPageView);
        } else {
            vh = (DescPageViewHolder) descPageView.getTag();
        }
        return vh;
    }

    /**
     * Reports whether the description page can still scroll in the given direction, and only while
     * that page is the current item; on any other page, or with no description page, the result is
     * false. The description root must be a ScrollView for the cast to hold.
     */
    public boolean requiresVerticalScrolling(boolean down) {
        boolean requiresVerticalScroll = false;

        ScrollView descView = (ScrollView) findViewById(R.id.header_page_desc_layout);
        View currentView = getCurrentItemView();
        if (descView != null && currentView != null
                && currentView.getTag() instanceof DescPageViewHolder) {
            if (down) {
                if (descView.getChildCount() > 0) {
                    View child = descView.getChildAt(descView.getChildCount() - 1);
                    // Amount of content still hidden below the viewport. Example: child top 0,
                    // bottom 1000, viewport height 400, scrollY 200 and no padding give 1000 - 600
                    // = 400, so scrolling down is still possible.
                    int diff = (child.getBottom() - (descView.getMeasuredHeight() + descView.getScrollY() + descView.getPaddingTop() - child.getTop()));
                    LkLog.d("Scroll Diff", "Diff = " + diff);
                    requiresVerticalScroll = (diff > 0);
                }
            } else {
                // Any nonzero offset means the page is scrolled down and can move back up.
                requiresVerticalScroll = descView.getScrollY() != 0;
            }
        }

        return requiresVerticalScroll;
    }

    /**
     * Detaches the description page with removeView; a later addDescriptionView then inflates a
     * fresh page and holder.
     */
    public void removeDescriptionView() {
        View descPageView = findViewById(R.id.header_page_desc_layout);
        if (descPageView != null) {
            removeView(descPageView);
        }
    }

    private void init(Context context) {
        mContext = context;
    }

    /**
     * Base holder pairing a page's root view with the string label given by the add method that
     * built it.
     */
    public static class ViewHolder {
        public final String viewTag;
        public final View view;

        public ViewHolder(View view, String viewTag) {
            this.view = view;
            this.viewTag = viewTag;
        }
    }

    public static class TitlePageViewHolder extends ViewHolder {
        public final ImageView avatarImage;
        public final TextView titleLabel;
        public final TextView secondaryLabel;
        public final TextView tertiaryLabel;
        public final Button actionButton;

        /**
         * Child views are looked up once here, so callers can fill the title page without repeated
         * searches.
         */
        public TitlePageViewHolder(View view, String viewTag) {
            super(view, viewTag);
            avatarImage = (ImageView) view
                    .findViewById(R.id.header_page_title_avatar_image);
            titleLabel = (TextView) view
                    .findViewById(R.id.header_page_title_name_label);
            secondaryLabel = (TextView) view
                    .findViewById(R.id.header_page_title_secondary_label);
            tertiaryLabel = (TextView) view
                    .findViewById(R.id.header_page_title_tertiary_label);
            actionButton = (Button) view
                    .findViewById(R.id.header_page_title_action_button);
        }
    }

    public static class DescPageViewHolder extends ViewHolder {
        public final TextView descLabel;

        public DescPageViewHolder(View view, String viewTag) {
            super(view, viewTag);
            descLabel = (TextView) view
                    .findViewById(R.id.header_page_desc_label);
        }
    }

}
