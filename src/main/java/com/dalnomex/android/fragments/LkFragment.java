/*
 * Base fragment with empty selection hooks that subclasses can override.
 */
package com.dalnomex.android.fragments;

import android.support.v4.app.Fragment;

public class LkFragment extends Fragment {
	public void onSelected(){}
	public void onActiveSelected(){}
}
