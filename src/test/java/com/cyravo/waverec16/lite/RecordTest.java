/*
 * Drives the Record tab end to end under Robolectric. Each test sets preferences and a mounted
 * card through AppHost, launches the tab with open, then taps the record and stop buttons and
 * checks the screen, the database rows, the files written and the notices, dialogs and toasts that
 * follow. start and stop wait on the buttons' enabled state rather than on time, because the
 * service reports back while the tests run; stop also waits for a new row, so callers get the
 * finished take. checkWave reads a whole take and checks each header field against the file's
 * length. setUp gives each test a fresh save folder name, and tearDown resets the static audio
 * source and recorder flag so one test's setup does not carry into the next.
 */
package com.cyravo.waverec16.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The Record tab's jobs, run from MainTabActivity with RecorderService started and bound. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.WritingMediaRecorder.class)
public class RecordTest {
	Context app;
	/**
	 * Folder name under MainTabActivity.SD_PATH made from System.nanoTime, so takes from earlier
	 * tests never land in it; several tests count or list its files.
	 */
	String saveDir;
	AppHost host;
	RecorderActivity record;

	@Before
	public void setUp() {
		AppHost.microphone();
		// 1L << 18 is 262144 blocks; at the 4096-byte blocks named in
		// recordScreenFiguresFromStorage that is a 1 GiB card.
		AppHost.mountCard(1L << 18);
		app = RuntimeEnvironment.getApplication();
		saveDir = "take" + System.nanoTime();
		AppHost.pref("key_save_dir", saveDir);
	}

	@After
	public void tearDown() {
		// Both are static and outlive the test: the microphone source set up in setUp, and the
		// busy flag set by failed3gppStartShowsTheErrorAndTheCountStops.
		ShadowAudioRecord.clearSource();
		AppHost.WritingMediaRecorder.busy = false;
	}

	/**
	 * Preferences are written before AppHost.launch, so the tab reads them when it is created;
	 * AppHost.rate is set to the same value as key_sampling_rate, keeping the two equal.
	 */
	void open(String format, int samplingRate) {
		AppHost.rate = samplingRate;
		AppHost.pref("key_file_format", format);
		AppHost.pref("key_sampling_rate", "" + samplingRate);
		host = AppHost.launch();
		record = host.tab("record", RecorderActivity.class).get();
	}

	String text(int id) {
		return ((TextView) record.findViewById(id)).getText().toString();
	}

	void recButton() {
		record.findViewById(R.id.button_rec_start).performClick();
	}

	/** Starts a take and waits until the service reports it started. */
	void start() throws Exception {
		recButton();
		// Waiting on the stop button instead of a fixed delay keeps the test from running ahead of
		// the service.
		AppHost.await(() -> record.findViewById(R.id.button_rec_stop).isEnabled());
	}

	/** Stops the take and waits for its row. */
	DBData stop() {
		// Runs pending main-thread work first, so the row count taken as the baseline already
		// includes any row still being posted.
		AppHost.idle();
		int before = AppHost.rows().size();
		record.findViewById(R.id.button_rec_stop).performClick();
		// Waiting for both a new row and a re-enabled start button leaves the tab ready for the
		// next start(); the newest row is the last in the list.
		AppHost.await(() -> AppHost.rows().size() > before && record.findViewById(R.id.button_rec_start).isEnabled());
		return AppHost.rows().get(AppHost.rows().size() - 1);
	}

	/**
	 * Builds a little-endian unsigned value of n bytes from the highest byte down; e.g. bytes 0x44
	 * 0xAC 0x00 0x00 give 0xAC44 = 44100. A 4-byte value above Integer.MAX_VALUE comes back
	 * negative.
	 */
	static int le(byte[] b, int at, int n) {
		int v = 0;
		for (int i = n - 1; i >= 0; i--) v = (v << 8) | (b[at + i] & 0xff);
		return v;
	}

	/** Checks the 44-byte header of a 16-bit mono take against the file's length, and returns the file. */
	static byte[] checkWave(String path, int samplingRate) throws IOException {
		byte[] b;
		try (RandomAccessFile f = new RandomAccessFile(path, "r")) {
			b = new byte[(int) f.length()];
			f.readFully(b);
		}
		assertEquals("RIFF", new String(b, 0, 4, "US-ASCII"));
		// The RIFF size counts everything after its own 8 bytes.
		assertEquals(b.length - 8, le(b, 4, 4));
		assertEquals("WAVEfmt ", new String(b, 8, 8, "US-ASCII"));
		// A 16-byte fmt chunk with format 1 (PCM) and 1 channel.
		assertEquals(16, le(b, 16, 4));
		assertEquals(1, le(b, 20, 2));
		assertEquals(1, le(b, 22, 2));
		assertEquals(samplingRate, le(b, 24, 4));
		// 16-bit mono uses 2 bytes a frame, so the byte rate is twice the sampling rate (22050 Hz
		// gives 44100) and the block align is 2.
		assertEquals(samplingRate * 2, le(b, 28, 4));
		assertEquals(2, le(b, 32, 2));
		assertEquals(16, le(b, 34, 2));
		assertEquals("data", new String(b, 36, 4, "US-ASCII"));
		// The data size is everything after the 44-byte header; the next line fails a take with no
		// sample bytes.
		assertEquals(b.length - 44, le(b, 40, 4));
		assertTrue(b.length > 44);
		return b;
	}

	List<Notification> notices() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	@Test
	public void waveTakeCountsWritesFileAndRowAndOpensTitleDialog() throws Exception {
		open(".wav", 22050);
		start();
		// The count starts at zero, and one second of main-looper time moves it on by one, so the
		// count follows the looper's clock, not wall time.
		assertEquals("00:00:00", text(R.id.text_count_time));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals("00:00:01", text(R.id.text_count_time));
		// Real time lets the recording thread write at least a second of samples (22050 × 2 =
		// 44100 bytes), which the row's time >= 1 check below needs.
		Thread.sleep(1100);
		DBData row = stop();

		String name = new File(row.getFilePath()).getName();
		assertTrue(name, name.matches("\\d{14}_22050\\.wav"));
		assertEquals(MainTabActivity.SD_PATH + "/" + saveDir, new File(row.getFilePath()).getParent());
		byte[] b = checkWave(row.getFilePath(), 22050);
		// Each sample byte is one above the byte before it, wrapping at 255, so no byte was
		// dropped, doubled or reordered on its way from the microphone source to the file.
		for (int i = 45; i < b.length; i++) assertEquals((byte) (b[i - 1] + 1), b[i]);
		assertEquals("WAVE", row.getFileFormat());
		assertEquals(String.valueOf(b.length), row.getFileSize());
		// WAVE row time is whole seconds from the data size: e.g. 50000 data bytes / 44100 = 1.
		assertEquals((b.length - 44) / (22050 * 2), row.getTime());
		assertTrue(row.getTime() >= 1);
		assertEquals(22050, row.getSamplingRate());
		assertEquals("00:00:00", text(R.id.text_count_time));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The title dialog opens with the file name less its .wav ending.
		assertEquals(name.replace(".wav", ""), ((EditText) dialog.findViewById(R.id.edit_dialog_edit_tile)).getText().toString());
	}

	@Test
	public void waveHeaderAfterPauseResumeAndAfterStopWhilePaused() throws Exception {
		// With key_edit_title at 0 no title dialog opens, which the end of this test checks.
		AppHost.pref("key_edit_title", "0");
		open(".wav", 8000);
		start();
		Thread.sleep(300);
		recButton(); // pause
		AppHost.await(() -> host.state() == 2 && record.findViewById(R.id.button_rec_start).isEnabled());
		// The save folder holds only this take, so the first listed file is it.
		File take = new File(MainTabActivity.SD_PATH, saveDir).listFiles()[0];
		long paused = take.length();
		AppHost.idle();
		assertEquals("", text(R.id.text_count_time)); // blinks while paused
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		assertEquals("00:00:00", text(R.id.text_count_time));
		Thread.sleep(200);
		// The file does not grow while paused.
		assertEquals(paused, take.length());
		recButton(); // resume
		AppHost.await(() -> host.state() == 1);
		Thread.sleep(300);
		assertTrue(take.length() > paused);
		DBData first = stop();
		checkWave(first.getFilePath(), 8000);
		// Resuming appends to the same file rather than starting a second one.
		assertEquals(1, new File(first.getFilePath()).getParentFile().list().length);

		Thread.sleep(1000); // a new second, so a new file name
		start();
		Thread.sleep(300);
		recButton();
		AppHost.await(() -> host.state() == 2 && record.findViewById(R.id.button_rec_start).isEnabled());
		// Stopping while paused still leaves a complete header.
		DBData second = stop();
		assertFalse(second.getFilePath().equals(first.getFilePath()));
		checkWave(second.getFilePath(), 8000);
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void threeGppTakeRowTimeIsTheCountAndLimitStopsIt() throws Exception {
		open(".3gp", 16000);
		// The format shows as 3GPP before any take.
		assertEquals("3GPP", text(R.id.text_file_format));
		start();
		assertTrue(notices().size() == 1);
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals("00:00:02", text(R.id.text_count_time));
		DBData row = stop();
		assertTrue(row.getFilePath(), row.getFilePath().matches(".*/\\d{14}\\.3gp"));
		assertEquals("3GPP", row.getFileFormat());
		// A 3GPP row's time is the on-screen count, 2 s of looper time, and not a figure from the
		// file's size as with WAVE.
		assertEquals(2, row.getTime());
		assertEquals(String.valueOf(new File(row.getFilePath()).length()), row.getFileSize());
		assertTrue(notices().isEmpty());
		ShadowDialog.getLatestDialog().dismiss();

		// 3 blocks of 4096 bytes less 2048 hold 6 seconds at 1525 bytes a second
		Thread.sleep(1000);
		AppHost.mountCard(3);
		recButton();
		AppHost.await(() -> record.findViewById(R.id.button_rec_stop).isEnabled());
		// Eight seconds of looper time run past the 6 seconds that fit, so the service ends the
		// take itself: the row holds 6 s and the state goes to -1.
		ShadowLooper.idleMainLooper(8, TimeUnit.SECONDS);
		AppHost.await(() -> AppHost.rows().size() == 2);
		assertEquals(6, AppHost.rows().get(1).getTime());
		assertEquals(-1, host.state());
	}

	@Test
	public void failed3gppStartShowsTheErrorAndTheCountStops() throws Exception {
		// With busy set the 3GPP start fails; tearDown clears it.
		AppHost.WritingMediaRecorder.busy = true;
		open(".3gp", 8000);
		recButton();
		AppHost.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Unexpected Error\nExit now", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Three seconds of looper time leave the count at zero, so no timer kept running after the
		// failure.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertEquals("00:00:00", text(R.id.text_count_time));
		assertEquals(-1, host.state());
	}

	@Test
	public void noCapacityToastsAndResetsButton() throws Exception {
		open(".wav", 16000);
		// The card is emptied after the tab was drawn, so it is the check at the tap that finds no
		// room.
		AppHost.mountCard(0);
		recButton();
		// The tap disables the button at once, and the refusal enables it again.
		assertFalse(record.findViewById(R.id.button_rec_start).isEnabled());
		AppHost.await(() -> record.findViewById(R.id.button_rec_start).isEnabled());
		assertEquals("There is no capacity of SD-card", ShadowToast.getTextOfLatestToast());
		assertTrue(AppHost.rows().isEmpty());
	}

	@Test
	public void errorOpensOneErrorDialog() throws Exception {
		new File(MainTabActivity.SD_PATH).mkdirs();
		// A plain file where the save folder should be means saveDir/sub cannot be made, so
		// starting a take fails.
		assertTrue(new File(MainTabActivity.SD_PATH, saveDir).createNewFile());
		AppHost.pref("key_save_dir", saveDir + "/sub");
		open(".wav", 16000);
		recButton();
		// one task at a time, so that a dialog that opens itself again can't hold the test
		for (int i = 0; i < 400; i++) {
			// 400 rounds of 5 ms give the error about two seconds to arrive.
			Thread.sleep(5);
			shadowOf(android.os.Looper.getMainLooper()).runOneTask();
		}
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Unexpected Error\nExit now", shadowOf(error).getMessage().toString());
		// OK on the error stops RecorderService and finishes the tab.
		error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle();
		assertEquals(RecorderService.class.getName(), shadowOf(host.app).getNextStoppedService().getComponent().getClassName());
		assertTrue(record.isFinishing());
	}

	@Test
	public void takeEndingWhileTheScreenIsPausedOpensTheTitleDialog() throws Exception {
		open(".wav", 8000);
		start();
		record.onPause(); // a dialog of another app covers part of the screen
		// Level 5 while discharging ends the take, as lowBatteryStopsTakeUnlessCharging checks;
		// here it ends with the activity paused.
		battery(5, BatteryManager.BATTERY_STATUS_DISCHARGING);
		AppHost.await(() -> AppHost.rows().size() == 1 && record.findViewById(R.id.button_rec_start).isEnabled());
		// The title dialog still opens for a take that ended while the tab was paused.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void tapsAfterTheServiceIsGoneDoNothing() throws Exception {
		AppHost.pref("key_edit_title", "0");
		open(".wav", 8000);
		start();
		// With the connection gone, taps on both buttons leave the service recording, so the state
		// stays 1.
		host.disconnect();
		recButton();
		record.findViewById(R.id.button_rec_stop).performClick();
		AppHost.idle();
		assertEquals(1, host.state());
		// The binder that host still holds keeps working, so stopping through it still yields the
		// row.
		host.binder().stop();
		AppHost.await(() -> AppHost.rows().size() == 1);
	}

	@Test
	public void titleDialogRefusesBadTitlesAndRenamesFileAndRow() throws Exception {
		open(".wav", 16000);
		start();
		DBData row = stop();
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText title = (EditText) dialog.findViewById(R.id.edit_dialog_edit_tile);
		// Each pair is a title and the toast it must raise: empty, a dot, a backslash, a question
		// mark, a leading space, and a name whose .wav already exists in the folder; each leaves
		// the dialog open.
		String[][] refused = {{"", "Title was null"}, {"a.b", "\\/:*?\"<>| These cannot be used."},
				{"a\\b", "\\/:*?\"<>| These cannot be used."}, {"x?y", "\\/:*?\"<>| These cannot be used."},
				{" song", "\\/:*?\"<>| These cannot be used."}, {"taken", "The same title already exists."}};
		File folder = new File(row.getFilePath()).getParentFile();
		// Makes taken.wav so the title taken is a duplicate.
		assertTrue(new File(folder, "taken.wav").createNewFile());
		for (String[] bad : refused) {
			title.setText(bad[0]);
			dialog.findViewById(R.id.button_dialog_edit_title_ok).performClick();
			assertEquals(bad[0], bad[1], ShadowToast.getTextOfLatestToast());
			assertTrue(dialog.isShowing());
		}
		// Refused titles leave the take's file where it was.
		assertTrue(new File(row.getFilePath()).exists());

		// A space inside a title is accepted, unlike a leading one.
		title.setText("song 1");
		dialog.findViewById(R.id.button_dialog_edit_title_ok).performClick();
		assertFalse(dialog.isShowing());
		// The file is moved to the new title and the row's title and path follow it.
		assertFalse(new File(row.getFilePath()).exists());
		DBData renamed = AppHost.rows().get(0);
		assertEquals("song 1", renamed.getTitle());
		assertEquals(new File(folder, "song 1.wav").getPath(), renamed.getFilePath());
		checkWave(renamed.getFilePath(), 16000);
	}

	@Test
	public void recordScreenFiguresFromStorage() throws Exception {
		// 1,000,000 free blocks of 4096 bytes: 4,095,997,952 bytes
		AppHost.mountCard(1000000);
		open(".wav", 44100);
		assertEquals("WAVE", text(R.id.text_file_format));
		assertEquals("44,100 Hz", text(R.id.text_sampling_rate));
		assertEquals("Quantization bits:", text(R.id.text_qnt_size_label));
		assertEquals("16 bits", text(R.id.text_qnt_size));
		assertEquals("Mono", text(R.id.text_channel));
		// WAVE: at most Integer.MAX_VALUE bytes, 88200 bytes a second: 24347 s
		assertEquals("06:45:47", text(R.id.text_rec_end));
		// the card: 4,095,997,952 / 88200 = 46439 s
		assertEquals("12 h 53 min", text(R.id.text_sd));

		AppHost.pref("key_file_format", ".3gp");
		// Getting the tab again redraws it from the changed preference; 3GPP shows 8,000 Hz
		// although key_sampling_rate still holds 44100.
		record = host.tab("record", RecorderActivity.class).get();
		assertEquals("3GPP", text(R.id.text_file_format));
		assertEquals("8,000 Hz", text(R.id.text_sampling_rate));
		assertEquals("", text(R.id.text_qnt_size));
		// With the card's 746 h the end time shows 12:00:00; with 20 blocks below it falls to the
		// card's 52 s.
		assertEquals("12:00:00", text(R.id.text_rec_end));
		// 4,095,997,952 / 1525 = 2,685,900 s, which is 746 h 5 min.
		assertEquals("746 h 5 min", text(R.id.text_sd));
		AppHost.mountCard(20);
		record = host.tab("record", RecorderActivity.class).get();
		// 20 blocks less 2048 bytes = 79872 bytes: 52 s at 1525 bytes a second
		assertEquals("00:00:52", text(R.id.text_rec_end));
		assertEquals("0 h 0 min", text(R.id.text_sd));
	}

	String backDialog() {
		// Only ACTION_DOWN is sent; the tab answers with an AlertDialog whose message is returned.
		record.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void backKeyDialogFitsTheState() throws Exception {
		AppHost.pref("key_edit_title", "0");
		open(".wav", 8000);
		start();
		// While recording, back offers to keep recording; OK finishes the tab but the service goes
		// on, so the state stays 1.
		assertEquals("Do you keep recording by the background ?", backDialog());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle();
		assertTrue(record.isFinishing());
		assertEquals(1, host.state());

		// A fresh tab binds to the same service, still recording, and the tap pauses it.
		record = host.tab("record", RecorderActivity.class).get();
		recButton();
		AppHost.await(() -> host.state() == 2 && record.findViewById(R.id.button_rec_start).isEnabled());
		// While paused, back asks to exit; OK stops the service, which turns the paused take into
		// a row with a complete header.
		assertEquals("Exit ?", backDialog());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle();
		AppHost.await(() -> AppHost.rows().size() == 1);
		checkWave(AppHost.rows().get(0).getFilePath(), 8000);
		assertNotNull(shadowOf(host.app).getNextStoppedService());

		record = host.tab("record", RecorderActivity.class).get();
		// ShadowMediaPlayer needs media info for a file before it can be played: a 5000 ms
		// duration with no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AppHost.rows().get(0).getFilePath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
		host.binder().startPlayback(AppHost.rows().get(0).getId());
		AppHost.idle();
		assertEquals("Do you keep playing by the background ?", backDialog());

		host.binder().stopPlayer();
		AppHost.idle();
		assertEquals("Exit ?", backDialog());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle();
		assertNotNull(shadowOf(host.app).getNextStoppedService());
	}

	void call(int state) {
		// Sets the call state on the TelephonyManager shadow and runs the main looper so the app's
		// call listener sees it.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state);
		AppHost.idle();
	}

	@Test
	public void callPausesAndResumesWaveAndStops3gpp() throws Exception {
		AppHost.pref("key_edit_title", "0");
		open(".wav", 8000);
		start();
		call(TelephonyManager.CALL_STATE_RINGING);
		// A ringing call pauses a WAVE take: state 2 and a blank, blinking count.
		AppHost.await(() -> host.state() == 2 && text(R.id.text_count_time).isEmpty()); // the screen blinks: paused
		call(TelephonyManager.CALL_STATE_OFFHOOK);
		// Going off-hook leaves the take paused.
		assertEquals(2, host.state());
		call(TelephonyManager.CALL_STATE_IDLE);
		// The call's end resumes recording.
		AppHost.await(() -> host.state() == 1);
		DBData wave = stop();
		checkWave(wave.getFilePath(), 8000);

		AppHost.pref("key_file_format", ".3gp");
		Thread.sleep(1000);
		start();
		call(TelephonyManager.CALL_STATE_RINGING);
		// A ringing call stops a 3GPP take outright, giving a second row, and the call's end
		// starts nothing.
		AppHost.await(() -> AppHost.rows().size() == 2);
		assertEquals("3GPP", AppHost.rows().get(1).getFileFormat());
		call(TelephonyManager.CALL_STATE_IDLE);
		assertEquals(-1, host.state());

		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(wave.getFilePath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
		host.binder().startPlayback(wave.getId());
		AppHost.idle();
		assertEquals(RecorderService.MEDIAPLAYER_STATUS_PLAYING, host.binder().isMediaPlayerStatus());
		call(TelephonyManager.CALL_STATE_RINGING);
		// A ringing call also stops playback.
		assertEquals(RecorderService.MEDIAPLAYER_STATUS_NOSTAT, host.binder().isMediaPlayerStatus());
	}

	@Test
	public void callWithoutATakeOrInAUserPauseChangesNothing() throws Exception {
		AppHost.pref("key_edit_title", "0");
		open(".wav", 8000);
		// A call with no take opens nothing.
		call(TelephonyManager.CALL_STATE_RINGING);
		call(TelephonyManager.CALL_STATE_IDLE);
		assertNull(ShadowDialog.getLatestDialog());
		start();
		recButton(); // pause
		AppHost.await(() -> host.state() == 2 && record.findViewById(R.id.button_rec_start).isEnabled());
		call(TelephonyManager.CALL_STATE_RINGING);
		call(TelephonyManager.CALL_STATE_IDLE);
		Thread.sleep(200);
		AppHost.idle();
		// After a pause by the user, a call's end does not resume the take.
		assertEquals(2, host.state());
		checkWave(stop().getFilePath(), 8000);
	}

	/** Whether this process holds the file open. */
	static boolean held(File file) throws IOException {
		// Each entry under /proc/self/fd, a Linux process listing, is a link to the file it holds
		// open, compared with the canonical path; entries that vanish or are not links throw and
		// are skipped.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			try {
				if (Files.readSymbolicLink(fd.toPath()).toString().equals(file.getCanonicalPath())) return true;
			} catch (IOException e) {
			}
		}
		return false;
	}

	@Test
	public void destroyedServiceLetsGoOfThePausedTakeAndThePlayer() throws Exception {
		AppHost.pref("key_edit_title", "0");
		open(".wav", 8000);
		start();
		DBData first = stop();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(first.getFilePath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
		host.binder().startPlayback(first.getId());
		// The 1000 ms clip plays to its end in two seconds of looper time.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS); // played to its end
		Thread.sleep(1000);
		start();
		recButton(); // pause
		AppHost.await(() -> host.state() == 2 && record.findViewById(R.id.button_rec_start).isEnabled());
		// The paused take is the folder's one file other than the first take.
		File take = Arrays.stream(new File(first.getFilePath()).getParentFile().listFiles())
				.filter(f -> !f.getPath().equals(first.getFilePath())).findFirst().get();
		assertTrue(held(take));
		// onDestroy closes the paused take's file, puts the recorder in state -1 and moves the
		// player to END.
		host.service.onDestroy();
		assertFalse(held(take));
		assertEquals(-1, host.service.mPCMRecorder.isState());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(host.service.mMediaPlayer).getState());
	}

	@Test
	public void recorderWritesTheSameHeaderForASecondFile() throws Exception {
		// A recorder made straight, without the service.
		PCMRecorder recorder = new PCMRecorder();
		recorder.setSamplingRate(11025);
		recorder.setBits((short) 2);
		recorder.setChannel((short) 1);
		File folder = new File(MainTabActivity.SD_PATH, saveDir);
		assertTrue(recorder.setOutputFile(new File(folder, "a.wav").getPath()));
		// Opening a second file writes it a full 44-byte header with the same format: bits set to
		// 2 gives 16 bits a sample, block align 2 and a byte rate of 11025 × 2.
		assertTrue(recorder.setOutputFile(new File(folder, "b.wav").getPath()));
		byte[] b = Files.readAllBytes(new File(folder, "b.wav").toPath());
		assertEquals(44, b.length);
		assertEquals(11025 * 2, le(b, 28, 4));
		assertEquals(2, le(b, 32, 2));
		assertEquals(16, le(b, 34, 2));
	}

	void battery(int level, int status) {
		// Sends the battery broadcast with only level and status, then runs the main looper so the
		// receiver acts on it.
		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
				.putExtra(BatteryManager.EXTRA_STATUS, status));
		AppHost.idle();
	}

	@Test
	public void lowBatteryStopsTakeUnlessCharging() throws Exception {
		AppHost.pref("key_edit_title", "0");
		open(".wav", 8000);
		start();
		battery(5, BatteryManager.BATTERY_STATUS_CHARGING);
		// Level 5 while charging and level 6 while discharging both leave the take running.
		battery(6, BatteryManager.BATTERY_STATUS_DISCHARGING);
		assertEquals(1, host.state());
		// Level 5 while discharging stops the take with a warning toast and yields its row.
		battery(5, BatteryManager.BATTERY_STATUS_DISCHARGING);
		assertEquals("Warning low battery:5 %\nStop recording", ShadowToast.getTextOfLatestToast());
		AppHost.await(() -> AppHost.rows().size() == 1);
		checkWave(AppHost.rows().get(0).getFilePath(), 8000);
	}

	@Test
	public void noticeWhileRecordingGoneAfterStop() throws Exception {
		AppHost.pref("key_edit_title", "0");
		open(".wav", 8000);
		assertTrue(notices().isEmpty());
		start();
		// Starting a take posts an ongoing notice that opens MainTabActivity.
		Notification notice = notices().get(0);
		assertEquals("Recording", notice.tickerText);
		assertEquals(app.getString(R.string.app_name), notice.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Recording", notice.extras.getString(Notification.EXTRA_TEXT));
		assertTrue((notice.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals(MainTabActivity.class.getName(),
				shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());
		stop();
		// Stopping removes the notice.
		assertTrue(notices().isEmpty());
	}

	@Test
	public void alarmBroadcastStartsServiceOtherActionsDoNot() {
		// setPackage keeps the broadcast within the app; an action other than the alarm one starts
		// no service.
		app.sendBroadcast(new Intent("com.cyravo.other").setPackage(app.getPackageName()));
		AppHost.idle();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		// The alarm action starts RecorderService.
		app.sendBroadcast(new Intent("com.cyravo.alarm").setPackage(app.getPackageName()));
		AppHost.idle();
		assertEquals(RecorderService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
	}
}
