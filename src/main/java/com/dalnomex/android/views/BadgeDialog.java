/*
 * Builds a popup announcing a newly earned badge and shows it only once the badge image has
 * loaded. showBadgeDialog sets up a titleless, cancelable dialog over a dimmed screen, fills in
 * the image and title, then hands an ImageLoadable for the same URL to LkImageLoader. The loader's
 * onLoad callback is what finally shows the dialog and, after a short delay, lets taps outside or
 * on the layout close it. Tapping the badge image closes the dialog and opens BadgeActivity for
 * that badge slug and user.
 */
package com.dalnomex.android.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.dalnomex.android.BadgeActivity;
import com.dalnomex.android.LkImageLoader;
import com.dalnomex.android.R;
import com.dalnomex.android.Utils;
import com.dalnomex.android.lazylist.ImageLoadable;

import org.holoeverywhere.app.Dialog;

public class BadgeDialog {
    public static final String BADGE_ACTION = "com.dalnomex.android.NEW_BADGE";
    /** Held only by apps signed like this one, so no other app can send or receive a new badge. */
    public static final String BADGE_PERMISSION = "com.dalnomex.android.permission.NEW_BADGE";

    /**
     * The dialog is never shown directly here: show() is called only from the image loader's
     * onLoad callback, so nothing appears until that callback runs.
     */
    public static void showBadgeDialog(final Context context, final int userId, final String badgeSlug, final String badgeUrl, final String badgeTitle) {
        final Dialog badgeDialog = new Dialog(context);
        // Window features must be requested before setContentView, so this order cannot be
        // swapped.
        badgeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        badgeDialog.setCancelable(true);
        badgeDialog.setContentView(R.layout.badge_dialog);
        // A transparent window background removes the default dialog frame, leaving only the
        // layout's own drawing visible.
        badgeDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        // The dialog is centred, spans the full screen width, and darkens the screen behind it to
        // 85 percent dim.
        WindowManager.LayoutParams lp = badgeDialog.getWindow().getAttributes();
        lp.gravity = Gravity.CENTER;
        lp.width =  ViewGroup.LayoutParams.MATCH_PARENT;
        lp.dimAmount=0.85f;


        final View layout = badgeDialog.findViewById(R.id.badge_dialog_layout);
        OptimizedImageView badgeIV = (OptimizedImageView) badgeDialog.findViewById(R.id.badge_dialog_image);
        TextView titleTV = (TextView) badgeDialog.findViewById(R.id.badge_dialog_title_label);

        Utils.downloadBitmap(badgeUrl, badgeIV, true);
        titleTV.setText(badgeTitle);

        // The dialog is dismissed before BadgeActivity starts, so it does not stay open behind the
        // new screen.
        badgeIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                badgeDialog.dismiss();
                BadgeActivity.start(context, badgeSlug, userId, null);
            }
        });

        ImageLoadable il = new ImageLoadable(badgeUrl, badgeIV, 0, false, true);
        il.setContext(context);
        // The listener must be attached before displayImageLoadable runs, because the loader
        // reports through it.
        il.setOnLoadListener(new ImageLoadable.OnLoadListener() {
            @Override
            public boolean onLoad(Bitmap bitmap) {
                badgeDialog.show();
                // For the first 300 ms after showing, neither an outside tap nor a tap on the
                // layout closes the dialog. Both are turned on only when this delayed runnable
                // runs.
                layout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        badgeDialog.setCanceledOnTouchOutside(true);
                        layout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                badgeDialog.dismiss();
                            }
                        });
                    }
                }, 300);
                return false;
            }
        });
        // Starts the load whose completion triggers onLoad above and therefore shows the dialog.
        LkImageLoader.get().displayImageLoadable(il);
     }

}
