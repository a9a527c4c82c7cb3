/*
 * A selectable tile showing an icon, a primary label, a secondary label and a checkmark, with text
 * and icon read from XML attributes at inflation. Selecting the tile shows the checkmark, slides
 * the primary label up and then fades the secondary label in. Deselecting fades the secondary
 * label out and then slides the primary label down. The secondary label's visibility serves as the
 * state: GONE means hidden, VISIBLE means shown, and INVISIBLE marks the middle of a hide.
 */
package com.dalnomex.android.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnomex.android.DimHelper;
import com.dalnomex.android.R;

import org.holoeverywhere.widget.FrameLayout;

public class ChallengeTypeView extends FrameLayout {
    private TextView mPrimaryLabel;
    private TextView mSecondaryLabel;
    private ImageView mIconImage;
    private View mCheckmarkImage;
    private String mPrimaryText;
    private String mSecondaryText;
    private int mIconResId;

    public ChallengeTypeView(Context context) {
        super(context);
        init(context, null);
    }

    public ChallengeTypeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ChallengeTypeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        // The checkmark switches instantly; only the two labels are animated.
        mCheckmarkImage.setVisibility(selected ? View.VISIBLE : View.GONE);
        if (selected) {
            showSecondaryText();
        } else {
            hideSecondaryText();
        }
    }

    /**
     * Changes only the text; whether the label is shown still depends on the selection state.
     */
    public void setSecondaryText(String secondaryText) {
        mSecondaryLabel.setText(secondaryText);
    }

    public void hideSecondaryText() {
        // Only a label that is fully shown can start hiding, so calling this on an already hidden
        // label does nothing.
        if (mSecondaryLabel.getVisibility() == View.VISIBLE) {

            AlphaAnimation alphaAnim = new AlphaAnimation(1.0f, 0.0f);
            alphaAnim.setInterpolator(new DecelerateInterpolator());
            alphaAnim.setDuration(300);
            alphaAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // INVISIBLE keeps the label's space in the layout while the primary label
                    // slides down the 8 dp.
                    mSecondaryLabel.setVisibility(INVISIBLE);

                    // The slide moves the primary label 8 dp down from its current spot.
                    TranslateAnimation transAnim = new TranslateAnimation(
                            Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                            Animation.RELATIVE_TO_SELF, 0f, Animation.ABSOLUTE, DimHelper.get().convertDPToPixels(8));
                    transAnim.setInterpolator(new DecelerateInterpolator());
                    transAnim.setDuration(500);
                    transAnim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // The label becomes GONE only after the slide ends, and clearing the
                            // animation snaps the primary label back. From then on, its position
                            // comes from the layout rather than the animation, since no fill-after
                            // is set.
                            mSecondaryLabel.setVisibility(GONE);
                            mPrimaryLabel.clearAnimation();
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    mPrimaryLabel.startAnimation(transAnim);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            // Hiding takes about 800 ms in total: a 300 ms fade followed by a 500 ms slide.
            mSecondaryLabel.startAnimation(alphaAnim);
        }
    }

    public void showSecondaryText() {
        // Only a fully hidden label can be shown, so a label that is INVISIBLE in the middle of a
        // hide is left alone.
        if (mSecondaryLabel.getVisibility() != GONE)
            return;
        // The slide moves the primary label 8 dp up, the opposite of the hide slide.
        TranslateAnimation transAnim = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f, Animation.ABSOLUTE, -DimHelper.get().convertDPToPixels(8));
        transAnim.setInterpolator(new DecelerateInterpolator());
        transAnim.setDuration(500);
        transAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Clearing the animation and making the label VISIBLE in the same callback hands
                // the label's position back to the layout before the fade starts.
                mPrimaryLabel.clearAnimation();
                mSecondaryLabel.setVisibility(View.VISIBLE);
                fadeSecondaryText(true);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // With this 300 ms delay, the 500 ms slide and the 300 ms fade that follows, showing takes
        // about 1100 ms.
        transAnim.setStartOffset(300);

        mPrimaryLabel.startAnimation(transAnim);
    }

    private void fadeSecondaryText(boolean fadeIn) {
        // A value of true fades from 0 to 1 and false fades from 1 to 0. In this class it is only
        // ever called with true.
        AlphaAnimation alphaAnim = new AlphaAnimation(fadeIn ? 0.0f : 1.0f, fadeIn ? 1.0f : 0.0f);
        alphaAnim.setInterpolator(new DecelerateInterpolator());
        alphaAnim.setDuration(300);
        mSecondaryLabel.startAnimation(alphaAnim);
    }

    private void init(Context context, AttributeSet attrs) {
        LayoutInflater.from(context).inflate(R.layout.challenge_type_layout, this, true);

        if (attrs != null) {
            // Attributes are read by position: 0 is the primary text, 1 the secondary text and 2
            // the icon, which is -1 when absent. When the view is built in code with no
            // attributes, both texts stay null and the icon id stays 0.
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ChallengeTypeView);
            mPrimaryText = ta.getString(0);
            mSecondaryText = ta.getString(1);
            mIconResId = ta.getResourceId(2, -1);
            ta.recycle();
        }

        mPrimaryLabel = (TextView) findViewById(R.id.challenge_type_primary_label);
        mSecondaryLabel = (TextView) findViewById(R.id.challenge_type_secondary_label);
        mIconImage = (ImageView) findViewById(R.id.challenge_type_icon_image);
        mCheckmarkImage = findViewById(R.id.challenge_type_checkbox_image);

        // This can only run after the lookups above, because it uses the views from the inflated
        // layout.
        mPrimaryLabel.setText(mPrimaryText);
        mSecondaryLabel.setText(mSecondaryText);
        mIconImage.setImageResource(mIconResId);
    }
}
