/*
 * Process-wide cache of posts keyed by id, so callers share one instance per post. syncPost merges
 * new data into an existing entry. A new post is stored only when its data is complete, and only
 * after its author and team are synced through the user and team caches.
 */
package com.dalnomex.android.datamanagers;

import com.dalnomex.android.LkLog;
import com.dalnomex.android.api.models.Post;

import java.util.Hashtable;

public class PostManager {
	private static Hashtable<Integer,Post> sPosts=new Hashtable<Integer,Post>();
	
	public static void clearPosts(){
		sPosts=new Hashtable<Integer,Post>();
	}
	
	public static Post getPost(int postId){
		return sPosts.get(postId);
	}
	
	//Call this method to merge with newly parsed data
	public static Post syncPost(Post post){
		if(sPosts.get(post.getId())!=null){
			sPosts.get(post.getId()).merge(post!=null?post:null);
		}
		else{
			// Incomplete posts are returned as given and never cached, so a later sync with full
			// data can still store them.
			if(post.isDataComplete()){
				post.setAuthor(UserManager.syncUser(post.getAuthor()));
				post.setTeam(post.getTeam()==null?null:TeamManager.syncTeam(post.getTeam()));
				if(post.getTeam()!=null){
					if("Netherlands".equals(post.getTeam().getName()))
						LkLog.d("TEAM", "NETHERLANDS");
				}
				post.observeAuthor();
				sPosts.put(post.getId(),post);
			}
			else{
				return post;
			}
		}
		return sPosts.get(post.getId());
	}
	
	public static void removePost(Post post){
		Post internalPost=sPosts.get(post.getId());
		internalPost.deleteObservers();
		sPosts.remove(post.getId());
	}
}
