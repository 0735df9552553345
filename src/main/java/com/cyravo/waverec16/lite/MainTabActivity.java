/*
 * Entry screen that first fills in any preference that is missing or empty, then builds three tabs
 * that host the recorder, list and settings activities, and finally starts RecorderService. A
 * default is written only when the stored string is empty or absent, so values the user chose
 * earlier survive every launch.
 */
package com.cyravo.waverec16.lite;

import android.app.TabActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.TabHost;

public class MainTabActivity extends TabActivity {

    private static final String KEY_SAVE_DIR      = "key_save_dir";
    private static final String KEY_FILE_FORMAT   = "key_file_format";
    private static final String KEY_SAMPLING_RATE = "key_sampling_rate";
    private static final String KEY_EDIT_TITLE    = "key_edit_title";
    private static final String KEY_SET_PLAYER    = "key_set_player";
    private static final String KEY_MAILTO        = "key_mailto";
    /**
     * Computed once when the class loads, from the root of external storage.
     */
    public static final String SD_PATH            = Environment.getExternalStorageDirectory().getAbsolutePath();

    SharedPreferences mPref = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // All defaults go into one editor and are committed once below, so they are stored
        // together.
        mPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor e = mPref.edit();
        if (mPref.getString(KEY_FILE_FORMAT, "").equals("")) {
            e.putString(KEY_FILE_FORMAT, ".wav");
        }
        if (mPref.getString(KEY_SAMPLING_RATE, "").equals("")) {
            e.putString(KEY_SAMPLING_RATE, "16000");
        }
        if (mPref.getString(KEY_EDIT_TITLE, "").equals("")) {
            e.putString(KEY_EDIT_TITLE, "1");
        }
        if (mPref.getString(KEY_SET_PLAYER, "").equals("")) {
            e.putString(KEY_SET_PLAYER, "1");
        }
        if (mPref.getString(KEY_MAILTO, "").equals("")) {
            e.putString(KEY_MAILTO, "");
        }
        // Stored as a bare folder name, not a full path.
        String default_path = "WAVERECORDER";
        if (mPref.getString(KEY_SAVE_DIR, "").equals("")) {
            e.putString(KEY_SAVE_DIR, default_path);
        }
        // commit writes synchronously before any tab is added, so the activities hosted in the
        // tabs start with the defaults already stored.
        e.commit();

        TabHost tabHost = getTabHost();

        Intent intentRecord = new Intent().setClass(this, RecorderActivity.class);
        TabHost.TabSpec tabSpecRecord = tabHost.newTabSpec("record")
                .setIndicator("Record", getResources().getDrawable(android.R.drawable.ic_btn_speak_now))
                .setContent(intentRecord);
        tabHost.addTab(tabSpecRecord);

        Intent intentList = new Intent().setClass(this, MusicListActivity.class);
        TabHost.TabSpec tabSpecList = tabHost.newTabSpec("list")
                .setIndicator("List", getResources().getDrawable(R.drawable.ic_tab_list))
                .setContent(intentList);
        tabHost.addTab(tabSpecList);

        Intent intentPref = new Intent().setClass(this, SettingsActivity.class);
        TabHost.TabSpec tabSpecPref = tabHost.newTabSpec("settings")
                .setIndicator("Settings", getResources().getDrawable(R.drawable.ic_tab_prefer))
                .setContent(intentPref);
        tabHost.addTab(tabSpecPref);

        // Index 0 is the Record tab, the first one added.
        tabHost.setCurrentTab(0);

        // Runs on every onCreate. Starting a service that is already running does not create a
        // second instance; it only delivers another start command.
        Intent intent = new Intent(MainTabActivity.this, RecorderService.class);
        startService(intent);
    }

    /**
     * This and the following lifecycle overrides only call super and add no behaviour.
     */
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
