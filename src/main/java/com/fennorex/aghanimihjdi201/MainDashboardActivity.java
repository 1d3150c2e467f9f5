/*
 * Fills the list from the dashboard_titles array. On a tap it starts the activity whose class name
 * sits at the same position in dashboard_classes.
 */
package com.fennorex.aghanimihjdi201;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** <p>The launcher: lists the app's screens and opens the one tapped. */
public class MainDashboardActivity extends ActionBarListDashboardActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ListView list = findViewById(android.R.id.list);
		list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
				getResources().getStringArray(R.array.dashboard_titles)));
		list.setOnItemClickListener(this);
	}

	@Override
	protected void setContentView() {
		// onCreate looks up android.R.id.list, so this layout must hold a ListView with that id.
		setContentView(R.layout.dashboard_main);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String[] classes = getResources().getStringArray(R.array.dashboard_classes);
		// The two arrays must be in the same order: the title at position 2 opens the class named
		// at position 2.
		startActivity(new Intent().setClassName(this, classes[position]));
	}
}
