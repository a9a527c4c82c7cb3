/*
 * Contract for components that start and stop a loading indicator.
 */
package com.dalnomex.android;

public interface LoadingIndicator {
	
	public void startLoadingIndicator();
	
	public void stopLoadingIndicator();
}
