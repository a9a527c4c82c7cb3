package com.dalnomex.android.views;

import android.content.Context;
import android.widget.ImageView;

/**
 * ImageView that shows a profile picture fitted to the view.
 */
public class TouchImageView extends ImageView {

    public TouchImageView(Context context) {
        super(context);
    }
}
