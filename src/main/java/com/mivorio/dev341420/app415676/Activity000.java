/*
 * Builds the launcher list from two parallel resource arrays, section class names and their
 * titles, fills a ListView with the titles, and opens the section whose class name sits at the
 * tapped row's index. The remaining overrides tell the MivorioActivity base how this screen
 * behaves: its layout, a toolbar, no parent to go up to, and the names it reports to analytics.
 */
package com.mivorio.dev341420.app415676;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the app's sections by their titles and opens the one tapped.
 */
public class Activity000 extends MivorioActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final String[] sections = getResources().getStringArray(R.array.activity_000_sections);
		TypedArray titleIds = getResources().obtainTypedArray(R.array.activity_000_titles);
		// Sized by the class-name array so that row i matches sections[i], with titles read in the
		// same order.
		String[] titles = new String[sections.length];
		for (int i = 0; i < titles.length; i++) {
			titles[i] = titleIds.getString(i);
		}
		// All titles are copied out first, since the TypedArray must not be read after recycling.
		titleIds.recycle();
		ListView list = (ListView) findViewById(R.id.sections);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row position indexes the class-name array directly, so tapping the third row
				// opens sections[2], resolved in this app's package.
				startActivity(new Intent().setClassName(Activity000.this, sections[position]));
			}
		});
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_000);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Launcher";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.app_name);
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The launcher has no parent screens.
		return new String[0];
	}
}
