/*
 * Shows a list of highlight strings, parsing each item as HTML into a single label in a reused or
 * newly inflated row.
 */
package com.dalnomex.android.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dalnomex.android.R;

import java.util.List;

public class HighlightsAdapter extends ArrayAdapter<String>{

	/**
	 * Same list passed to the superclass, read directly by getView.
	 */
	private LayoutInflater mInflater;
	private List<String> mHighlights;

	public HighlightsAdapter(Context context, List<String> highlights) {
		super(context, R.layout.stats_highlight, highlights);
		mHighlights = highlights;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// Reuses a recycled row when one is given; otherwise it inflates a new one.
		if (v == null) {
			v = mInflater.inflate(R.layout.stats_highlight, null);
		}
		final TextView highlightTV = (TextView) v.findViewById(R.id.stats_highlight_label);
		// Html.fromHtml renders the markup, so the tags in each string are styled, not shown as
		// text.
		highlightTV.setText(Html.fromHtml(mHighlights.get(position)));
		return v;
	}

}
