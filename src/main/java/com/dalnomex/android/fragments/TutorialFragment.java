/*
 * Shows a single tutorial card in an image view. The setters must be called before the view is
 * created, because onCreateView reads the card resource, click listener and rewards flag only
 * once. After showRewards, the rewards bitmap is composited onto the card at a fixed offset;
 * otherwise the card resource is shown directly.
 */
package com.dalnomex.android.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalnomex.android.R;
import com.dalnomex.android.views.CompositeImageView;

public class TutorialFragment extends Fragment {

    private int mCardResource = R.drawable.tutorial_card_1;
    private View.OnClickListener mClickListener;
    private int mRewardsResource = -1;
    /**
     * These are passed to addBitmap as the position of the rewards overlay on the card.
     */
    private float mRewardsX = .006472F;
    private float mRewardsY = .141066F;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_tutorial, container, false);
        v.setOnClickListener(mClickListener);

        CompositeImageView card = (CompositeImageView) v.findViewById(R.id.tutorial_card_image);
        // This field is above zero only after showRewards; by default it is -1, which selects the
        // plain image.
        if (mRewardsResource > 0) {
            Bitmap baseBitmap = BitmapFactory.decodeResource(getResources(), mCardResource);
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.tutorial_card_rewards);
            card.setBaseBitmap(baseBitmap);
            card.addBitmap(bitmap, mRewardsX, mRewardsY);
            bitmap.recycle();
            card.showCompositeBitmap();
        } else {
            card.setImageResource(mCardResource);
        }
        return v;

    }

    public void setCardResource(int imageResource) {
        mCardResource = imageResource;
    }

    public void setOnClickListener(View.OnClickListener listener) {
        mClickListener = listener;
    }

    public void showRewards() {
        // This only changes state; it takes effect when the next view is created.
        mRewardsResource = R.drawable.tutorial_card_rewards;
    }
}
