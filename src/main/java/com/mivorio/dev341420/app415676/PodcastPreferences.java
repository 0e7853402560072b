/*
 * Shows the settings screen: a preference fragment fills the content area under a toolbar used as
 * the action bar, and the Up arrow closes the screen. getDefaultPlayMode lets other code read the
 * chosen play mode from the default shared preferences.
 */
package com.mivorio.dev341420.app415676;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {
    protected Toolbar toolbar;

    /**
     * Returns STREAM when nothing is stored; a stored string that is not a PlayerType name makes
     * valueOf throw IllegalArgumentException.
     */
    public static PlayerType getDefaultPlayMode(Context context) {
        PlayerType playMode = PlayerType.STREAM;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null) {
            String playModeId = prefs.getString("DEFAULT_PLAY_MODE", PlayerType.STREAM.name());
            playMode = PlayerType.valueOf(playModeId);
        }
        return playMode;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_preferences_layout);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();
        toolbar = (Toolbar) findViewById(R.id.toolbar);
          if (toolbar != null) {
              setSupportActionBar(toolbar);
          }
          final ActionBar ab = getSupportActionBar();
		  if (ab != null) {
              ab.show();
              ab.setDisplayUseLogoEnabled(false);
              ab.setDisplayShowTitleEnabled(true);
              ab.setDisplayHomeAsUpEnabled(true);
              ab.setHomeButtonEnabled(true);
              ab.setTitle(R.string.options_menu_preferences);
		  }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        // AdManager is told each time this screen stops.
        AdManager.onActivityStopped(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		// Up finishes the activity; the super result is still returned for every item.
		switch (item.getItemId()) {
			case android.R.id.home:
			    finish();
		}
        return super.onOptionsItemSelected(item);
	}

}
