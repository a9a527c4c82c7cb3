package com.dalnomex.android.views;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dalnomex.android.LkImageLoader;
import com.dalnomex.android.Utils;
import com.dalnomex.android.lazylist.ImageLoadable;

import org.holoeverywhere.app.Dialog;

/**
 * Full-screen dialog with a user's profile picture at its original size. It opens at once with
 * the picture of the tapped avatar and swaps in the original when that has loaded. A tap on the
 * picture closes it.
 */
public class ProfilePicDialog {

    private final Activity mActivity;
    private Dialog mDialog;
    private TouchImageView mImageView;

    public ProfilePicDialog(Activity activity) {
        mActivity = activity;
    }

    /**
     * @param imageUrl the picture at its original size; null or empty shows only the avatar's
     * @param anchor the avatar view that was tapped; when it is an ImageView its picture is shown
     *               while the original loads
     */
    public void show(String imageUrl, View anchor) {
        if (mActivity == null || mActivity.isFinishing()) {
            return;
        }
        if (mDialog == null) {
            createDialog();
        }

        Drawable placeholder = null;
        if (anchor instanceof ImageView) {
            Drawable drawable = ((ImageView) anchor).getDrawable();
            if (drawable != null && drawable.getConstantState() != null) {
                placeholder = drawable.getConstantState().newDrawable(mActivity.getResources());
            }
        }
        mImageView.setImageDrawable(placeholder);

        if (!Utils.hasNoValue(imageUrl)) {
            ImageLoadable il = new ImageLoadable(imageUrl, mImageView, 0, false, false);
            il.setContext(mActivity);
            LkImageLoader.get().displayImageLoadable(il);
        }

        mDialog.show();
    }

    private void createDialog() {
        mDialog = new Dialog(mActivity);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setCancelable(true);
        mDialog.setCanceledOnTouchOutside(true);

        FrameLayout layout = new FrameLayout(mActivity);
        mImageView = new TouchImageView(mActivity);
        layout.addView(mImageView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });
        mDialog.setContentView(layout);

        Window window = mDialog.getWindow();
        window.setBackgroundDrawableResource(android.R.color.transparent);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.dimAmount = 0.85f;
        window.setAttributes(lp);
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }
}
