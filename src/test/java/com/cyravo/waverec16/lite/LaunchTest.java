/*
 * Launches the app as the launcher would, over settings holding one chosen rate and an empty save
 * folder. Checks that startup fills each missing or empty setting with its default and keeps the
 * chosen rate. Also checks that it builds three tabs with record current and starts the recorder
 * service.
 */
package com.cyravo.waverec16.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	@Test
	public void launchSeedsEmptySettingsShowsTabsAndStartsService() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// The empty save folder counts as unset and gets replaced, while the 44100 rate must
		// survive untouched.
		pref.edit().putString("key_sampling_rate", "44100").putString("key_save_dir", "").commit();

		AppHost host = AppHost.launch();

		assertEquals(".wav", pref.getString("key_file_format", null));
		assertEquals("44100", pref.getString("key_sampling_rate", null));
		assertEquals("1", pref.getString("key_edit_title", null));
		assertEquals("1", pref.getString("key_set_player", null));
		assertEquals("WAVERECORDER", pref.getString("key_save_dir", null));
		TabHost tabs = host.main.get().getTabHost();
		for (String tag : new String[] {"record", "list", "settings"}) {
			assertNotNull(shadowOf(tabs).getSpecByTag(tag));
		}
		assertEquals("record", tabs.getCurrentTabTag());
		assertEquals(RecorderService.class.getName(), host.started.getComponent().getClassName());
	}
}
