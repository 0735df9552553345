/*
 * A settings screen that shows each recording preference's current value as its summary and keeps
 * those summaries up to date through a shared-preference listener. onResume registers the
 * listener, reloads mPref and preSaveDirPath, and fills every summary through setSettings. After
 * that, onSharedPreferenceChanged updates the summary for whichever key changed. For the save
 * directory, a folder that cannot be created posts to mHandler, which sets isRestoringSaveDir and
 * shows a dialog whose OK button writes preSaveDirPath back. An ad view is added over the
 * preference list, aligned to the bottom.
 */
package com.cyravo.waverec16.lite;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.admob.android.ads.AdView;

import java.io.File;

public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	//----External parameters---------------------
	public static final String SD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
	/**
	 * Message code sent to mHandler; dispatchMessage does not read msg.what, so any message posted
	 * there shows the error dialog.
	 */
	private static final int NOT_SAVE_DIR = 0;
	//--------------------------------------------
	
	//----Members---------------------------------
	SharedPreferences mPref = null;
	ListPreference mListFileFormat = null;
	ListPreference mListSamplingRate = null;
	ListPreference mListEditTitle = null;
	ListPreference mListSetPlayer = null;
	ListPreference mListSaveto = null;
	EditTextPreference mEditMailto = null;
	EditTextPreference mEditSaveDir = null;
	/**
	 * Last save-directory value that passed the directory check; the error dialog writes it back
	 * as the rollback value, and it is refreshed in onResume and after each successful check.
	 */
	private String preSaveDirPath = null;
	AlertDialog mCloseDialog = null;
	//--------------------------------------------
	
	//----Constants-------------------------------
	private static final String KEY_FILE_FORMAT = "key_file_format";
	private static final String KEY_SAMPLING_RATE = "key_sampling_rate";
	private static final String KEY_EDIT_TITLE = "key_edit_title";
	private static final String KEY_SET_PLAYER = "key_set_player";
	private static final String KEY_MAILTO = "key_mailto";
	private static final String KEY_SAVE_DIR = "key_save_dir";
	//--------------------------------------------
	
	boolean isRestoringSaveDir = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		addPreferencesFromResource(R.xml.settings_preference_activity);
		// Each cast assumes the preference XML declares this key with this preference type; a
		// mismatch throws ClassCastException here.
		mListFileFormat = (ListPreference)getPreferenceScreen().findPreference(KEY_FILE_FORMAT);
		mListSamplingRate = (ListPreference)getPreferenceScreen().findPreference(KEY_SAMPLING_RATE);
		mListEditTitle = (ListPreference)getPreferenceScreen().findPreference(KEY_EDIT_TITLE);
		mListSetPlayer = (ListPreference)getPreferenceScreen().findPreference(KEY_SET_PLAYER);
		mEditMailto = (EditTextPreference)getPreferenceScreen().findPreference(KEY_MAILTO);
		mEditSaveDir = (EditTextPreference)getPreferenceScreen().findPreference(KEY_SAVE_DIR);
        
        //------Admob-------------------
		AdView ad = new AdView(this);
		ad.setVisibility(View.VISIBLE);
		ad.setGravity(Gravity.BOTTOM);
		ad.requestFreshAd();
		ad.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		LinearLayout layout = new LinearLayout(this);
		layout.setGravity(Gravity.BOTTOM);
        layout.addView(ad);

		// The wrapper fills the whole screen with bottom gravity, so the ad sits at the bottom
		// edge on top of the list.
		addContentView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences pref, String key) {
        // A missing key yields "null", which matches no branch for most keys, so the old summary
        // is left as is.
        String pref_value = pref.getString(key, "null");
        if (key.equals(KEY_FILE_FORMAT)) {
            // The sampling rate applies only to WAVE output, so choosing 3GPP disables that list.
            if (pref_value.equals(".wav")) { 
            	mListFileFormat.setSummary("WAVE");
            	mListSamplingRate.setEnabled(true);
            }
            else if (pref_value.equals(".3gp")) {
            	mListFileFormat.setSummary("3GPP");
            	mListSamplingRate.setEnabled(false);
            }
        }
        else if (key.equals(KEY_SAMPLING_RATE)) {
            if (pref_value.equals("8000")) { 
            	mListSamplingRate.setSummary("8,000");
            }
            else if (pref_value.equals("11025")) {
            	mListSamplingRate.setSummary("11,025");
            }
            else if (pref_value.equals("16000")) {
            	mListSamplingRate.setSummary("16,000");
            }
            else if (pref_value.equals("22050")) {
            	mListSamplingRate.setSummary("22,050");
            }   
            else if (pref_value.equals("44100")) {
            	mListSamplingRate.setSummary("44,100");
            }      
            else if (pref_value.equals("48000")) {
            	mListSamplingRate.setSummary("48,000");
            }
        }
        else if (key.equals(KEY_SET_PLAYER)) {
            if (pref_value.equals("0")) {
            	mListSetPlayer.setSummary("Intent");
            }
            else if (pref_value.equals("1")) {
            	mListSetPlayer.setSummary("Default");
            }
        }
        else if (key.equals(KEY_MAILTO)) {
    		// The summary shows the typed address unchanged, including an empty string.
    		mEditMailto.setSummary(pref_value);
        }
	    else if (key.equals(KEY_EDIT_TITLE)) {
            // Any value other than "1", including the "null" default, shows OFF.
            if (pref_value.equals("1")) {
            	mListEditTitle.setSummary("ON");
            }
            else {
            	mListEditTitle.setSummary("OFF");
            }
        }
	    else if (key.equals(KEY_SAVE_DIR)) {
	    	// isRestoringSaveDir is set only by the error handler; the rollback commit in the dialog
	    	// fires this listener again, and the flag makes that one callback skip the directory
	    	// check before being cleared below.
	    	if (!isRestoringSaveDir) {
	    	
				// The value is a path relative to the external storage root; for example,
				// "WAVERECORDER" becomes SD_PATH + "/WAVERECORDER".
				File saveDir = new File(SD_PATH + "/" + pref_value);
				try {
					// An existing directory is accepted without calling mkdirs; the error path
					// runs only when the directory is absent and mkdirs returns false.
					if(!saveDir.exists() && !saveDir.mkdirs()) {
						// The dialog is shown through mHandler, which sets isRestoringSaveDir
						// first so the rollback write that follows is not validated again.
						mHandler.sendEmptyMessage(NOT_SAVE_DIR);
						// Returning skips the reset at the end of the branch, but the flag is
						// still false here; mHandler sets it later, before the dialog appears.
						return;
					}
					mEditSaveDir.setSummary(SD_PATH + "/" + pref_value);
					// Reads the value that was just accepted back from preferences, so it becomes
					// the next rollback target.
					preSaveDirPath = mPref.getString(KEY_SAVE_DIR, "WAVERECORDER");
				}
				catch (NullPointerException e) {
				}
	    	}
	    	// Cleared whether the check ran or was skipped, so only the one callback raised by the
	    	// rollback commit is exempt.
	    	isRestoringSaveDir = false;
	    }
	}
	
	
	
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
		
		/*
		 * Register this activity as the preference change listener
		 */
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		
		if (mPref != null) {
            mPref = null;
        }
        // mPref is fetched again on every resume because onPause nulls it; setSettings and the
        // dialog's OK handler both read through it.
        mPref = PreferenceManager.getDefaultSharedPreferences(this);
        preSaveDirPath = mPref.getString(KEY_SAVE_DIR, "WAVERECORDER");
		setSettings();
	}
	
    @Override
	protected void onPause() {
		super.onPause();

		if (mPref != null) {
            mPref = null;
        }
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
	}

	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismisses the error dialog if one was created, so its window does not outlive the
		// activity.
		if (mCloseDialog != null) mCloseDialog.dismiss();
	}

	//Set all preference screen items
	public void setSettings() {
		// Needs mPref to be set, which onResume does just before calling this method.
		String file_format = mPref.getString(KEY_FILE_FORMAT, "null");
		if (file_format.equals(".wav")) {
			mListFileFormat.setSummary("WAVE");
			mListSamplingRate.setEnabled(true);
		}
		else if (file_format.equals(".3gp")) {
			mListFileFormat.setSummary("3GPP");
			mListSamplingRate.setEnabled(false);
		}
		
		String sampling_rate = mPref.getString(KEY_SAMPLING_RATE, "null");
		if (sampling_rate.equals("8000")) {
			mListSamplingRate.setSummary("8,000");
		}
		else if (sampling_rate.equals("11025")) {
			mListSamplingRate.setSummary("11,025");
		}
		else if (sampling_rate.equals("16000")) {
			mListSamplingRate.setSummary("16,000");
		}
		else if (sampling_rate.equals("22050")) {
			mListSamplingRate.setSummary("22,050");
		}
		else if (sampling_rate.equals("44100")) {
			mListSamplingRate.setSummary("44,100");
		}
		else if (sampling_rate.equals("48000")) {
			mListSamplingRate.setSummary("48,000");
		}
		
		// Defaults to "1" here, so an unset value shows ON when the screen loads.
		String edit_title = mPref.getString(KEY_EDIT_TITLE, "1");
		if (edit_title.equals("1")) {
			mListEditTitle.setSummary("ON");
		}
		else {
			mListEditTitle.setSummary("OFF");
		}
		
		String set_player = mPref.getString(KEY_SET_PLAYER, "null");
		if (set_player.equals("0")) {
			mListSetPlayer.setSummary("Intent");
		}
		else if (set_player.equals("1")) {
			mListSetPlayer.setSummary("Default");
		}
		
		String mailto = mPref.getString(KEY_MAILTO, "");
		mEditMailto.setSummary(mailto);
		
		// Uses the same "WAVERECORDER" default as preSaveDirPath, so the shown path and the
		// rollback value agree when the key is unset.
		String save_dir = mPref.getString(KEY_SAVE_DIR, "WAVERECORDER");
		mEditSaveDir.setSummary(SD_PATH + "/" + save_dir);
	}
	
	
	/**
	 * Overriding dispatchMessage handles every message on this handler the same way: it sets the
	 * rollback flag first, so the flag is already true when the OK commit fires the listener.
	 */
	private Handler mHandler = new Handler() {
    	@Override
    	public void dispatchMessage(Message msg) {
    		isRestoringSaveDir = true;
    		showErrorDialog();
    	}
    };
    
    /*
     * Show error dialogue
     */
    public void showErrorDialog() {
		
		if (mCloseDialog != null) {
			mCloseDialog = null;
		}
		// The dialog cannot be cancelled, so OK is the only way out of it, and OK always writes
		// the previous directory back.
		mCloseDialog = new AlertDialog.Builder(this).setCancelable(false)
            	.setTitle("Error")
            	.setMessage("The directory cannot be made.")
            	.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            		@Override
            		public void onClick(DialogInterface dialog, int which) {

            			SharedPreferences.Editor editor = mPref.edit();
		        		// This commit raises a change callback that sees isRestoringSaveDir set
		        		// and skips validation.
		        		editor.putString(KEY_SAVE_DIR, preSaveDirPath);
		        		editor.commit();
            			// The summary is set here directly because the change callback raised by
            			// this commit skips the branch that would normally set it.
            			mEditSaveDir.setSummary(SD_PATH + "/" + preSaveDirPath);
            		}
            	}).create();
		mCloseDialog.show();
	}
}
