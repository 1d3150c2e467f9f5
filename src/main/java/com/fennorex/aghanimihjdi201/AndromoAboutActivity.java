package com.fennorex.aghanimihjdi201;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

/** <p>The activity that displays "About this app..." info: the app's version,
 *  developer, build version and copyright.
 */
public class AndromoAboutActivity extends AppCompatActivity {

	protected Toolbar toolbar;

 	@Override
 	protected void onCreate(Bundle savedInstanceState) {
 		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_layout);
		// Set up our toolbar as the action bar
		toolbar = findViewById(R.id.toolbar);
		// The toolbar is optional; without it, getSupportActionBar returns whatever the theme
		// supplies, which may be null.
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}
		// Now configure our action bar
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.show();
	        actionBar.setDisplayShowHomeEnabled(false);
	        // The up arrow's press reaches onOptionsItemSelected as android.R.id.home.
	        actionBar.setDisplayHomeAsUpEnabled(true);
	        actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
		}
		TextView v = findViewById(R.id.app_version);
		if (v != null) {
			// Html.fromHtml renders any markup held in the format string resource.
			v.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, VersionInfo.getVersionName(this))));
		}
		v = findViewById(R.id.app_developer);
		if (v != null) {
			v.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by, "<b>Example Developers</b>")));
			v.setVisibility(View.VISIBLE);
		}
		v = findViewById(R.id.build_version);
		if (v != null) {
			v.setText(getString(R.string.about_dialog_build_version, "5.0.5/404"));
		}
		v = findViewById(R.id.copyright);
		if (v != null) {
			v.setText(getString(R.string.about_dialog_copyright, "2017"));
		}
		View view = findViewById(R.id.analytics_notice);
		if (view != null) {
			view.setVisibility(View.GONE);
		}

		view = findViewById(R.id.about_separator);
		if (view != null) {
			view.setVisibility(View.VISIBLE);
		}


		view = findViewById(R.id.about_andromo);
		if (view != null) {
			view.setVisibility(View.GONE);
		}


		view = findViewById(R.id.andromo_logo);
		if (view != null) {
			view.setVisibility(View.GONE);
		}


		view = findViewById(R.id.andromo_banner);
		if (view != null) {
			view.setVisibility(View.GONE);
		}


		v = findViewById(R.id.custom_text);
		if (v != null) {
			v.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow closes this screen; the call still falls through to super for the return
		// value.
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

}
