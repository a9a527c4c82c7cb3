package com.dalnomex.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dalnomex.android.api.models.ActivityItem;

import java.util.HashMap;

/**
 * This class provides functionality for determining the correct Intent
 * object to which to route the user, based on a received URI.
 */
public class ActivityIntentRouter {
    
    public static final String EXTRA_ACTIVITY_ID = "activityId";
    public static final String EXTRA_IS_MODERATION = "isModeration";
    
    
    /**
     * Determines the correct target Intent for the URI specified in this
     * activity.
     * 
     * @param ctx the context from which the user is routing.
     * @param activity the activity item to route to.
     * @return the intent to route to, or null if it could not be determined.
     */
    public static Intent getIntent(Context ctx, ActivityItem activity){
        
        // A null item yields null. Otherwise the result comes from the URI overload, with extras
        // added on top.
        if(activity == null) return null;

        Intent intent = getIntent(ctx, activity.getInternalUri());
        
        if(intent != null){
            // high_five and moderate items set their own flags, and every routed intent also
            // carries the activity id.
            if(activity.getAction().equals("high_five")){
                intent.putExtra("isHighFive", true);
            } else if(activity.getAction().equals("moderate")){
               intent.putExtra(EXTRA_IS_MODERATION, true);
            }
            intent.putExtra(EXTRA_ACTIVITY_ID, activity.getID());
                
        }
        
        return intent;
        
    }
    
    /**
     * Determines the correct target Intent for the URI specified in this
     * activity.
     * 
     * @param ctx the context from which the user is routing.
     * @param uri the URI of the activity item to route to.
     * @return the intent to route to.
     */
    public static Intent getIntent(Context ctx, String uri){
        
        // Branch order decides the target when a URI names several resources. Badges win over
        // users, the leaderboard suffixes are checked before the plain challenges branch, and
        // subteams come before teams. A URI with no recognized key falls back to LkActivity.
        Intent result = null;
        
        // Parse the URI into a HashMap -- this allows us to easily
        // determine which parameters were included.
        HashMap<String, String> uriData = parseUri(uri);
        
        // Iterate the parsed uri and fill intent extras.
        if(uriData.containsKey("tags")){
            
            result = new Intent(ctx, LkActivity.class);
            result.putExtra("tag", uriData.get("tags"));
            
        } else if(uriData.containsKey("posts")){
            
            result = new Intent(ctx, PostActivity.class);
            // toInt turns a missing or non-numeric segment into -1, so ids below may be -1.
            result.putExtra("postId", toInt(uriData.get("posts")));
            
            if(uriData.containsKey("comments")){
                result.putExtra("referencesComment", toInt(uriData.get("comments")));
            }
            
        } else if(uriData.containsKey("badges")){

            result = new Intent(ctx, BadgeActivity.class);
            result.putExtra(BadgeActivity.EXTRA_USER_ID, toInt(uriData.get("users")));
            result.putExtra(BadgeActivity.EXTRA_BADGE_SLUG, uriData.get("badges"));
            
        } else if(uriData.containsKey("users")) {
            
            result = new Intent(ctx, ProfileActivity.class);
            result.putExtra("userId", toInt(uriData.get("users")));
            
        } else if (uriData.containsKey("rewards")) {
            
            result = new Intent(ctx, RewardActivity.class);
            result.putExtra("rewardId", toInt(uriData.get("rewards")));
            result.putExtra("orgId", toInt(uriData.get("organizations")));
            
        } else if (uriData.containsKey("videos")) {
            
            result = new Intent(ctx, VideoActivity.class);
            
            result.putExtra("videoId", toInt(uriData.get("videos")));
            result.putExtra("orgId", toInt(uriData.get("organizations")));
            
        } else if (uri.endsWith("/leaderboards?score_type=none")) {
            
            result = ChallengeLeaderboardActivity.getStartIntent(ctx, toInt(uriData.get("challenges")), false);
            
        } else if (uri.endsWith("/leaderboards?score_type=overall")) {
            
            result = ChallengeLeaderboardActivity.getStartIntent(ctx, toInt(uriData.get("challenges")), true);
            
        } else if (uriData.containsKey("challenges")) {
            
            result = new Intent(ctx, ChallengePostsActivity.class);
            result.putExtra("ChallengeId", toInt(uriData.get("challenges")));
            
        } else if (uriData.containsKey("subteams")) {
            
            result = new Intent(ctx, SubteamActivity.class);
            result.putExtra("SubteamId", toInt(uriData.get("subteams")));
            
        } else if (uriData.containsKey("teams")) {
            
            result = new Intent(ctx, TeamActivity.class);
            result.putExtra("teamId", toInt(uriData.get("teams")));
            
        } else if (uriData.containsKey("organizations")) {
            
            result = new Intent(ctx, OrgActivity.class);
            result.putExtra("orgId", toInt(uriData.get("organizations")));
            
        } else {
            result = new Intent(ctx, LkActivity.class);
            
        }
        
        return result;
        
    }
    
    
    /**
     * Parses a String URI into a HashMap that facilitates easy resource
     * identification, tracking, and error fallback.
     * 
     * @param uri the URI to parse.
     * @return the HashMap object.
     */
    public static HashMap<String, String> parseUri(String uri){
        
        // HashMap with items for each uri param.
        HashMap<String, String> uriData = new HashMap<String, String>();
        
        // Iterate each of the components in the uri (separated by "/"s).
        String[] uriComps = uri.replaceFirst(".+//", "").split("/");
        String previous = null;
        for(int i = 0; i < uriComps.length; i++){
            
            // The first, third, etc. items will always be the key.
            // The second, fourth, etc. items will be the value.
            if(i % 2 == 0)
                previous = uriComps[i];
            else{
                try{
                    uriData.put(previous, uriComps[i]);
                } catch (Exception e) {} 
            }
            
        }
        
        return uriData;
        
    }
    
    /**
     * Returns -1 for null or non-numeric input such as "abc".
     */
    private static Integer toInt(String value){
        
        int i;
        
        try{
            i = Integer.valueOf(value);
        } catch (Exception e) {
            i = -1;
        }
        
        return i;
        
    }
    
    /**
     * A pass-through screen that routes its data URI to the target screen. It finishes itself even
     * when no target is started, so it does not remain in the back stack.
     */
    public static class RouterActivity extends Activity {
        
        @Override
        public void onCreate(Bundle savedInstanceState) {
            
            super.onCreate(savedInstanceState);
            
            Intent myIntent = getIntent();
            
            if(myIntent != null){
                
                Intent target = ActivityIntentRouter.getIntent(this, myIntent.getDataString());
                if(target != null)
                    startActivity(target);
                
            }
            
            finish();
            
        }
        
    }

}
