package com.dalnomex.android.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalnomex.android.CreatePostActivity;
import com.dalnomex.android.LkImageLoader;
import com.dalnomex.android.R;
import com.dalnomex.android.api.models.Team;
import com.dalnomex.android.lazylist.ImageLoadable;

/**
 * One of the user's teams in the share options of CreatePostActivity: the team's icon and name
 * and a checkmark. Its CheckView (category TEAMS, no type) is what the sharing state machine
 * tracks; the checkmark starts hidden.
 */
public class PostTeamButtonLayout extends LinearLayout {

    private Team mTeam;
    private ImageView mIconImage;
    private TextView mNameLabel;
    private View mCheckmark;
    private CreatePostActivity.CheckView mCheckView;
    private LinearLayout.LayoutParams mLayoutParams;

    public PostTeamButtonLayout(Context context, Team team) {
        super(context);
        init(context);
        setTeam(team);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        setClickable(true);
        LayoutInflater.from(context).inflate(R.layout.post_team_button, this, true);
        mIconImage = (ImageView) findViewById(R.id.post_team_button_icon_image);
        mNameLabel = (TextView) findViewById(R.id.post_team_button_name_label);
        mCheckmark = findViewById(R.id.post_team_button_checkmark_image);

        mCheckView = new CreatePostActivity.CheckView(CreatePostActivity.OptCategory.TEAMS, null, this, mCheckmark, false);
        mCheckmark.setVisibility(View.INVISIBLE);

        mLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setLayoutParams(new LinearLayout.LayoutParams(mLayoutParams));
    }

    private void setTeam(Team team) {
        mTeam = team;
        if (team == null) {
            return;
        }
        mNameLabel.setText(team.getName());
        if (team.getIconBitmap() != null) {
            mIconImage.setImageBitmap(team.getIconBitmap());
        } else if (team.getIcon() != null && team.getIcon().getLargeUrl() != null) {
            LkImageLoader.get().displayImageLoadable(new ImageLoadable(team.getIcon().getLargeUrl(), mIconImage,
                    0, false, false));
        }
    }

    public Team getTeam() {
        return mTeam;
    }

    /**
     * Secret teams may only share with their members.
     */
    public boolean isSecretTeam() {
        return mTeam != null && mTeam.getPrivacyLevelEnum() == Team.PrivacyLevel.SECRET;
    }

    /**
     * The team's icon as shown in this row (null while it is still loading).
     */
    public Bitmap getIconBitmap() {
        if (mTeam != null && mTeam.getIconBitmap() != null) {
            return mTeam.getIconBitmap();
        }
        Drawable drawable = mIconImage.getDrawable();
        if (drawable == null) {
            return null;
        }
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        if (width <= 0 || height <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    public CreatePostActivity.CheckView getCheckView() {
        return mCheckView;
    }

    public void toggleChecked() {
        mCheckView.setValue(!mCheckView.getValue());
    }

    /**
     * Puts back the row's own layout params (full width, own height) after a parent has given it
     * others, e.g. when it was added together with dividers sized by the caller.
     */
    public void restoreLayoutParams() {
        setLayoutParams(new LinearLayout.LayoutParams(mLayoutParams));
    }
}
