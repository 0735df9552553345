/*
 * Checks that each preference on the Settings tab shows its value as its summary, from the
 * defaults on, and that a take made afterwards goes to the chosen folder at the chosen sampling
 * rate. Choosing 3GPP disables the sampling rate list, and WAVE enables it again. Setting the save
 * folder makes it at once; a folder that cannot be made opens an error dialog whose OK puts back
 * the previous folder in both the stored preference and the summary.
 */
package com.cyravo.waverec16.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;

/** The Settings tab, opened from MainTabActivity, and the take that follows its choices. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	@After
	public void tearDown() {
		// Clears the static microphone source set up before the take, so it does not carry into
		// other tests.
		ShadowAudioRecord.clearSource();
	}

	String stored(String key) {
		// Reads the stored string as it is, or null when the key is absent.
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString(key, null);
	}

	@Test
	public void summariesFollowEachSettingAndTheNextTakeUsesThem() throws Exception {
		AppHost.mountCard(1L << 18);
		AppHost host = AppHost.launch();
		SettingsActivity settings = host.tab("settings", SettingsActivity.class).get();
		String root = MainTabActivity.SD_PATH + "/";
		assertEquals("WAVE", settings.mListFileFormat.getSummary());
		assertEquals("16,000", settings.mListSamplingRate.getSummary());
		assertEquals("ON", settings.mListEditTitle.getSummary());
		assertEquals("Default", settings.mListSetPlayer.getSummary());
		assertEquals("", settings.mEditMailto.getSummary());
		// The default save folder is WAVERECORDER under SD_PATH.
		assertEquals(root + "WAVERECORDER", settings.mEditSaveDir.getSummary());

		settings.mListFileFormat.setValue(".3gp");
		assertEquals("3GPP", settings.mListFileFormat.getSummary());
		// 3GPP has no sampling rate choice, so the list is disabled.
		assertFalse(settings.mListSamplingRate.isEnabled());
		settings.mListFileFormat.setValue(".wav");
		assertEquals("WAVE", settings.mListFileFormat.getSummary());
		assertTrue(settings.mListSamplingRate.isEnabled());
		settings.mListSamplingRate.setValue("11025");
		assertEquals("11,025", settings.mListSamplingRate.getSummary());
		settings.mListEditTitle.setValue("0");
		assertEquals("OFF", settings.mListEditTitle.getSummary());
		settings.mListSetPlayer.setValue("0");
		assertEquals("Intent", settings.mListSetPlayer.getSummary());
		settings.mEditMailto.setText("a@example.org,b@example.org");
		assertEquals("a@example.org,b@example.org", settings.mEditMailto.getSummary());
		String folder = "takes" + System.nanoTime();
		settings.mEditSaveDir.setText(folder + "/voice");
		assertEquals(root + folder + "/voice", settings.mEditSaveDir.getSummary());
		// Setting the folder creates it, nested parts included.
		assertTrue(new File(root + folder + "/voice").isDirectory());

		// a folder under a plain file can't be made: the error dialog, and OK restores the folder
		assertTrue(new File(root + folder + "/plain").createNewFile());
		settings.mEditSaveDir.setText(folder + "/plain/sub");
		AppHost.idle();
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("The directory cannot be made.", shadowOf(error).getMessage());
		error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle();
		// After OK the stored folder is the last good one, not the refused path.
		assertEquals(folder + "/voice", stored("key_save_dir"));
		assertEquals(root + folder + "/voice", settings.mEditSaveDir.getSummary());

		// AppHost.rate is set to the chosen 11025 before the microphone is set up, so the source
		// matches the setting.
		AppHost.rate = 11025;
		AppHost.microphone();
		RecorderActivity record = host.tab("record", RecorderActivity.class).get();
		record.findViewById(R.id.button_rec_start).performClick();
		AppHost.await(() -> record.findViewById(R.id.button_rec_stop).isEnabled());
		Thread.sleep(300);
		record.findViewById(R.id.button_rec_stop).performClick();
		AppHost.await(() -> AppHost.rows().size() == 1);
		DBData take = AppHost.rows().get(0);
		assertEquals(root + folder + "/voice", new File(take.getFilePath()).getParent());
		// The file name ends with the sampling rate chosen above.
		assertTrue(take.getFilePath().endsWith("_11025.wav"));
		RecordTest.checkWave(take.getFilePath(), 11025);
	}
}
