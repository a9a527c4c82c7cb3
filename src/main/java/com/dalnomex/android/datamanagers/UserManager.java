/*
 * Process-wide user cache keyed by id. syncUser merges incoming data into the cached instance, or
 * stores the new user when none exists, and returns the cached one. Callers therefore share one
 * User per id.
 */
package com.dalnomex.android.datamanagers;

import com.dalnomex.android.api.models.User;

import java.util.Hashtable;

public class UserManager {
	private static Hashtable<Integer,User> sUsers=new Hashtable<Integer,User>();
	
	public static void clearUsers(){
		sUsers=new Hashtable<Integer,User>();
	}
	
	public static User getUser(int userId){
		return sUsers.get(userId);
	}
	
	//Call this method to merge with newly parsed user data
	public static User syncUser(User newUser){
		if(sUsers.get(newUser.getId())!=null){
			sUsers.get(newUser.getId()).merge(newUser!=null?newUser:null);
		}
		else{
			sUsers.put(newUser.getId(),newUser);
		}
		return sUsers.get(newUser.getId());
	}	
}
