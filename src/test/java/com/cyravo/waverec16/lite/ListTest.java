/*
 * Drives the List tab over a mounted card, a fresh save folder per test, and a media player that
 * reports every file as 5 seconds long. Rows come from two sources. Salvage, item 0 of the options
 * menu, turns WAVE files with zeroed size fields in the save folder into rows. A 3GPP take
 * recorded through the service adds one more. Helpers find the list inside the activity's content,
 * wait for a reload to swap in a new list, tap a row and pick from its menu, and read the playback
 * pane.
 */
package com.cyravo.waverec16.lite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The List tab's jobs, over rows that salvaged WAVE files and a 3GPP take made. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.WritingMediaRecorder.class)
public class ListTest {
	Context app = RuntimeEnvironment.getApplication();
	File folder;
	AppHost host;
	MusicListActivity list;

	@Before
	public void setUp() {
		// 2^18 free blocks of 4096 bytes give 1 GiB of free space.
		AppHost.mountCard(1L << 18);
		// A new folder name per test keeps files from earlier tests, left under the shared card
		// path, out of salvage.
		String saveDir = "list" + System.nanoTime();
		folder = new File(MainTabActivity.SD_PATH, saveDir);
		AppHost.pref("key_save_dir", saveDir);
		// Player setting 1 plays through the service's own player; setting 0 hands the file to an
		// outside app.
		AppHost.pref("key_set_player", "1");
		// the device's player knows each file's length: 5 s
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		host = AppHost.launch();
	}

	ListView listView() {
		ViewGroup root = (ViewGroup) ((ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0);
		// Null until the screen has put its list into the container, so callers can wait for it.
		if (root.getChildCount() == 0 || ((ViewGroup) root.getChildAt(0)).getChildCount() == 0) return null;
		return (ListView) ((ViewGroup) root.getChildAt(0)).getChildAt(0);
	}

	/** Runs the action and waits for the list it makes the screen load anew. */
	void reload(Runnable action) {
		ListView old = listView();
		action.run();
		// Comparing with the view from before the action waits for a new list. The old list stays
		// shown while the table is read off the main thread.
		AppHost.await(() -> listView() != null && listView() != old);
	}

	void openList() {
		list = host.tab("list", MusicListActivity.class).get();
		AppHost.await(() -> listView() != null);
	}

	void salvage() {
		// Salvage ends by reloading the list, hence the wait for a new one.
		reload(() -> shadowOf(list).clickMenuItem(0));
	}

	/** Three WAVE files cut short (wrong sizes), salvaged into rows in the folder's order. */
	void threeRows() throws Exception {
		// The data parts are 1, 3 and 4 seconds: 16000 bytes at 8000 Hz (16000 bytes a second),
		// 96000 at 16000 Hz (32000 a second), and 64000 at 8000 Hz.
		AppHost.wav(new File(folder, "one.wav"), 8000, 44 + 16000, false);
		AppHost.wav(new File(folder, "two.wav"), 16000, 44 + 96000, false);
		AppHost.wav(new File(folder, "three.wav"), 8000, 44 + 64000, false);
		openList();
		salvage();
	}

	DBData row(String title) {
		// Reads the table through a new helper, not the screen, so it reflects what was saved.
		for (DBData d : AppHost.rows()) if (d.getTitle().equals(title)) return d;
		return null;
	}

	int position(String title) {
		ListAdapter adapter = listView().getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Valid only while the list shows rows; the empty list's single item is a message
			// string.
			if (((DBData) adapter.getItem(i)).getTitle().equals(title)) return i;
		}
		throw new AssertionError(title);
	}

	String[] rowTexts(int position) {
		// Builds a fresh row view from the adapter. Its six texts are read as title, save time,
		// format, size, length and rate.
		View v = listView().getAdapter().getView(position, null, listView());
		int[] ids = {R.id.text_list_title, R.id.text_list_save_time, R.id.text_list_file_format,
				R.id.text_list_file_size, R.id.text_list_time, R.id.text_list_sampling_rate};
		String[] texts = new String[ids.length];
		for (int i = 0; i < ids.length; i++) texts[i] = ((TextView) v.findViewById(ids[i])).getText().toString();
		return texts;
	}

	/** Taps the row and picks the item of its menu: 0 Playback, 1 Edit title, 2 Delete, 3 Send mail, 4 Share. */
	void menu(String title, int item) {
		// Idling after each step lets the tap's dialog exist before an item is picked, and lets
		// the item's work run before the caller checks.
		shadowOf(listView()).performItemClick(position(title));
		AppHost.idle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		AppHost.idle();
	}

	void okOnLatestDialog() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle();
	}

	String pane() {
		// Reads title, a space, then elapsed and total as hh:mm:ss. With nothing loaded the title
		// is empty, so the text begins with the space.
		return list.mTextTitle.getText() + " " + list.mTextStartTime.getText() + "/" + list.mTextEndTime.getText();
	}

	/** A 3GPP take through the service, three seconds on the count. */
	void take3gpp() throws Exception {
		// Set before the take begins so the service records 3GPP. State 1 is the recording state
		// these tests wait for.
		AppHost.pref("key_file_format", ".3gp");
		host.binder().StartOrPause();
		AppHost.await(() -> host.state() == 1);
		// Advancing the fake clock three seconds fixes the take's length; the shadow recorder
		// sizes its file from that clock.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		int before = AppHost.rows().size();
		host.binder().stop();
		// The row appears some time after stop, so the row count is polled.
		AppHost.await(() -> AppHost.rows().size() > before);
	}

	@Test
	public void listShowsEachRowsFiguresOrEmpty() throws Exception {
		openList();
		// With an empty table the adapter holds a single message item.
		assertEquals("Directory is empty", listView().getAdapter().getItem(0));

		// The files span the size units: 500 bytes, 64044, 1440044, and 2500000044, which is
		// larger than an int can hold.
		AppHost.wav(new File(folder, "b.wav"), 8000, 500, false);
		AppHost.wav(new File(folder, "kb.wav"), 16000, 44 + 64000, false);
		AppHost.wav(new File(folder, "mb.wav"), 48000, 44 + 1440000, false);
		AppHost.wav(new File(folder, "gb.wav"), 48000, 2500000044L, false);
		take3gpp();
		reload(() -> list.onResume());
		salvage();
		assertEquals(5, listView().getAdapter().getCount());
		DBData b = row("b.wav");
		// 500 bytes show in bytes with one decimal. The 456 data bytes at 16000 a second are under
		// one second, so the length is 00:00:00. The rate is grouped with a comma.
		assertArrayEquals(new String[] {"b.wav", b.getSaveTime(), "WAVE", "Size: 500.0 B", "00:00:00", "Sampling rate: 8,000 Hz"},
				rowTexts(position("b.wav")));
		assertTrue(b.getSaveTime().matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		// 64044 bytes show as 64.0 KB, so a KB here is 1000 bytes. The 64000 data bytes at 32000 a
		// second give 2 s.
		assertEquals("Size: 64.0 KB", rowTexts(position("kb.wav"))[3]);
		assertEquals("00:00:02", rowTexts(position("kb.wav"))[4]);
		assertEquals("Sampling rate: 16,000 Hz", rowTexts(position("kb.wav"))[5]);
		// 1440044 bytes round to 1.4 MB; 1440000 data bytes at 96000 a second give 15 s.
		assertEquals("Size: 1.4 MB", rowTexts(position("mb.wav"))[3]);
		assertEquals("00:00:15", rowTexts(position("mb.wav"))[4]);
		// 2,500,000,000 data bytes at 96,000 bytes a second: 26041 s
		assertEquals("Size: 2.5 GB", rowTexts(position("gb.wav"))[3]);
		// 26041 s is 7 h, 14 min and 1 s; the fraction of a second is dropped.
		assertEquals("07:14:01", rowTexts(position("gb.wav"))[4]);
		// The take was saved before salvage, so it has the lowest id and shows at position 0.
		String[] gpp = rowTexts(0);
		assertEquals("3GPP", gpp[2]);
		assertEquals("00:00:03", gpp[4]);
		assertEquals("Sampling rate: 8,000 Hz", gpp[5]);
		// A take is titled with fourteen digits, while salvaged files keep their file names.
		assertTrue(gpp[0].matches("\\d{14}"));
	}

	@Test
	public void salvageMendsAndListsOnlyWaveFilesWithWrongSizes() throws Exception {
		// Only wrong.wav is a .wav file with zeroed sizes. right.wav has correct size fields, and
		// other.3gp is WAVE content under another extension, so both stay out of the table.
		File wrong = AppHost.wav(new File(folder, "wrong.wav"), 11025, 44 + 44100, false, (short) 1, (short) -2);
		File right = AppHost.wav(new File(folder, "right.wav"), 8000, 44 + 8000, true);
		File other = AppHost.wav(new File(folder, "other.3gp"), 8000, 44 + 8000, false);
		openList();
		salvage();
		assertEquals(1, AppHost.rows().size());
		DBData row = AppHost.rows().get(0);
		assertEquals("wrong.wav", row.getTitle());
		assertEquals(wrong.getPath(), row.getFilePath());
		assertEquals("WAVE", row.getFileFormat());
		assertEquals(11025, row.getSamplingRate());
		// 44100 data bytes at 22050 bytes a second give 2 s; the size is the whole file length.
		assertEquals(2, row.getTime());
		assertEquals(String.valueOf(44 + 44100), row.getFileSize());
		// Salvage must have written correct size fields, so the file passes the same check as a
		// recorded take.
		RecordTest.checkWave(wrong.getPath(), 11025);
		byte[] head = new byte[4];
		try (RandomAccessFile f = new RandomAccessFile(other, "r")) {
			// Bytes 40 to 43 hold the data size; still zero shows the .3gp file was left
			// untouched.
			f.seek(40);
			f.readFully(head);
		}
		assertArrayEquals(new byte[4], head);
		RecordTest.checkWave(right.getPath(), 8000);
	}

	@Test
	public void internalPlaybackShowsPaneTogglesSeeksAndCompletes() throws Exception {
		threeRows();
		menu("two.wav", 0);
		// The total comes from the player's 5-second length, not the row's 3 seconds.
		assertEquals("two.wav 00:00:00/00:00:05", pane());
		assertEquals(5000, list.mSeekBar.getMax());
		assertEquals(RecorderService.MEDIAPLAYER_STATUS_PLAYING, host.binder().isMediaPlayerStatus());
		List<Notification> notices = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals("Playback", notices.get(0).extras.getString(Notification.EXTRA_TEXT));
		// Back during playback asks about playing on in the background rather than about exiting.
		list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("Do you keep playing by the background ?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals("two.wav 00:00:01/00:00:05", pane());
		// One fake second advances both the elapsed time and the seek bar, whose max is in
		// milliseconds.
		assertTrue(list.mSeekBar.getProgress() >= 1000 && list.mSeekBar.getProgress() < 1100);

		list.mBtnPlay.performClick();
		AppHost.idle();
		assertEquals(RecorderService.MEDIAPLAYER_STATUS_PAUSING, host.binder().isMediaPlayerStatus());
		list.mBtnPlay.performClick();
		AppHost.idle();
		assertEquals(RecorderService.MEDIAPLAYER_STATUS_PLAYING, host.binder().isMediaPlayerStatus());

		// A user seek to 3000 ms is passed to the service; the position is then checked within a
		// 100 ms window.
		shadowOf(list.mSeekBar).getOnSeekBarChangeListener().onProgressChanged(list.mSeekBar, 3000, true);
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		int position = host.binder().getMediaPlayerCurrentPosition();
		assertTrue(position >= 3000 && position <= 3100);

		// Two more seconds pass the 5000 ms end. The status falls back to no-status, the bar rests
		// at its max, and the notification is gone.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals(RecorderService.MEDIAPLAYER_STATUS_NOSTAT, host.binder().isMediaPlayerStatus());
		assertEquals(5000, list.mSeekBar.getProgress());
		assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());

		// the stop: a play again, then previous stops it
		list.mBtnPlay.performClick();
		AppHost.idle();
		assertEquals(RecorderService.MEDIAPLAYER_STATUS_PLAYING, host.binder().isMediaPlayerStatus());
		list.mBtnPrev.performClick();
		AppHost.idle();
		// After the stop the service holds no track (id -1). The pane keeps the title but resets
		// elapsed time and bar to zero.
		assertEquals(-1, host.binder().getMediaPlayerId());
		assertEquals("two.wav 00:00:00/00:00:05", pane());
		assertEquals(0, list.mSeekBar.getProgress());
	}

	@Test
	public void rowTappedWhileTheListReloadsOpensItsMenu() throws Exception {
		threeRows();
		// The latch holds the replacement DAO's findAll, keeping the reload unfinished while the
		// old list is still shown.
		CountDownLatch table = new CountDownLatch(1);
		list.mDataDAO = new DBDataDAO(new DBHelper(app).getWritableDatabase()) {
			public ArrayList<DBData> findAll() {
				try {
					table.await();
				} catch (InterruptedException e) {
				}
				return super.findAll();
			}
		};
		ListView shown = listView();
		list.onResume();
		// The tap lands on the old list view, and its row must still open that row's menu.
		shadowOf(shown).performItemClick(position("two.wav"));
		AppHost.idle();
		assertEquals("two.wav", list.mItem.getTitle());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// Releasing the latch lets the reload finish and replace the list.
		table.countDown();
		AppHost.await(() -> listView() != shown);
	}

	@Test
	public void playbackWithTheServiceGoneCrashesNothing() throws Exception {
		threeRows();
		// Every bound screen is told the service is gone, so in-app playback has no binder to
		// call.
		host.disconnect();
		menu("one.wav", 0);
		assertEquals("one.wav", list.mTextTitle.getText().toString());
		// The pane still takes the title, but the service's player is never set up.
		assertEquals(RecorderService.MEDIAPLAYER_STATUS_NOINIT, host.binder().isMediaPlayerStatus());
		AppHost.pref("key_set_player", "0");
		menu("one.wav", 0);
		assertEquals(Intent.ACTION_VIEW, shadowOf(list).getNextStartedActivity().getAction());
	}

	@Test
	public void playbackRefusedWhileRecording() throws Exception {
		threeRows();
		AppHost.pref("key_file_format", ".3gp");
		host.binder().StartOrPause();
		// While recording, playback is refused with a toast from both the menu and the play
		// button, and the player stays uninitialised.
		AppHost.await(() -> host.state() == 1);
		menu("one.wav", 0);
		assertEquals("Don't play back while recording.", ShadowToast.getTextOfLatestToast());
		assertEquals(RecorderService.MEDIAPLAYER_STATUS_NOINIT, host.binder().isMediaPlayerStatus());
		list.mBtnPlay.performClick();
		assertEquals(RecorderService.MEDIAPLAYER_STATUS_NOINIT, host.binder().isMediaPlayerStatus());
	}

	@Test
	public void externalPlayerMailAndShareSendTheFile() throws Exception {
		AppHost.pref("key_set_player", "0");
		// Comma-separated addresses become the mail's recipient array.
		AppHost.pref("key_mailto", "a@example.org,b@example.org");
		take3gpp();
		AppHost.wav(new File(folder, "one.wav"), 8000, 44 + 16000, false);
		openList();
		salvage();
		DBData wave = row("one.wav");
		DBData gpp = AppHost.rows().get(0);

		menu("one.wav", 0);
		Intent view = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The view intent carries a file URI and a type from the row's format: audio/wav for WAVE,
		// audio/3gpp for 3GPP.
		assertEquals(Uri.fromFile(new File(wave.getFilePath())), view.getData());
		assertEquals("audio/wav", view.getType());
		menu(gpp.getTitle(), 0);
		assertEquals("audio/3gpp", shadowOf(list).getNextStartedActivity().getType());

		// Item 3 sends a mail with the file attached and the title as subject. Item 4 wraps a send
		// intent in a chooser.
		menu("one.wav", 3);
		Intent mail = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] {"a@example.org", "b@example.org"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("one.wav", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(Uri.fromFile(new File(wave.getFilePath())), mail.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals("audio/wav", mail.getType());

		menu(gpp.getTitle(), 4);
		Intent chooser = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("audio/3gpp", share.getType());
		assertEquals(Uri.fromFile(new File(gpp.getFilePath())), share.getParcelableExtra(Intent.EXTRA_STREAM));

		// With activity checks on and nothing to handle the intents, view and mail each show a
		// toast instead of failing.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		menu("one.wav", 0);
		assertEquals("There is no corresponding application.", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		menu("one.wav", 3);
		assertEquals("There is no corresponding application.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void previousAndNextWalkTheIdOrderAndStopAtBothEnds() throws Exception {
		threeRows();
		List<DBData> rows = AppHost.rows();
		list.mBtnNext.performClick(); // nothing loaded: nothing to move from
		assertEquals(" 00:00:00/00:00:00", pane());
		list.mBtnPlay.performClick(); // nothing loaded: the first row is loaded, nothing plays
		assertEquals(rows.get(0).getTitle(), list.mTextTitle.getText().toString());
		assertEquals(RecorderService.MEDIAPLAYER_STATUS_NOINIT, host.binder().isMediaPlayerStatus());
		// Previous on the first row stays there, and next stops on the last row; both walk in id
		// order.
		list.mBtnPrev.performClick();
		assertEquals(rows.get(0).getTitle(), list.mTextTitle.getText().toString());
		list.mBtnNext.performClick();
		assertEquals(rows.get(1).getTitle(), list.mTextTitle.getText().toString());
		list.mBtnNext.performClick();
		assertEquals(rows.get(2).getTitle(), list.mTextTitle.getText().toString());
		list.mBtnNext.performClick();
		assertEquals(rows.get(2).getTitle(), list.mTextTitle.getText().toString());
		list.mBtnPrev.performClick();
		// With nothing played, the total comes from the row's stored seconds, padded to two
		// digits.
		assertEquals(rows.get(1).getTitle() + " 00:00:00/00:00:" + (rows.get(1).getTime() < 10 ? "0" : "") + rows.get(1).getTime(), pane());
	}

	@Test
	public void deleteOfTheLoadedRowMovesThePanePreviousElseNextElseEmpty() throws Exception {
		threeRows();
		List<DBData> rows = AppHost.rows();
		// The middle row plays first, so deleting it must also stop the player.
		menu(rows.get(1).getTitle(), 0);
		assertEquals(RecorderService.MEDIAPLAYER_STATUS_PLAYING, host.binder().isMediaPlayerStatus());

		reload(() -> {
			// Deleting the loaded row removes its file and row, stops playback, and moves the pane
			// to the previous row.
			menu(rows.get(1).getTitle(), 2);
			okOnLatestDialog();
		});
		assertFalse(new File(rows.get(1).getFilePath()).exists());
		assertNull(row(rows.get(1).getTitle()));
		assertEquals(RecorderService.MEDIAPLAYER_STATUS_NOSTAT, host.binder().isMediaPlayerStatus());
		assertEquals(rows.get(0).getTitle(), list.mTextTitle.getText().toString());

		reload(() -> {
			// With no previous row left, the pane moves to the next one.
			menu(rows.get(0).getTitle(), 2);
			okOnLatestDialog();
		});
		assertEquals(rows.get(2).getTitle(), list.mTextTitle.getText().toString());

		reload(() -> {
			// Deleting the last row empties the pane, the table and the folder.
			menu(rows.get(2).getTitle(), 2);
			okOnLatestDialog();
		});
		assertEquals(" 00:00:00/00:00:00", pane());
		assertTrue(AppHost.rows().isEmpty());
		assertEquals("Directory is empty", listView().getAdapter().getItem(0));
		assertEquals(0, folder.list().length);
	}

	@Test
	public void rowWhoseFileIsGoneOpensErrorDialogAndDeleteRemovesIt() throws Exception {
		threeRows();
		DBData gone = AppHost.rows().get(1);
		assertTrue(new File(gone.getFilePath()).delete());
		// A row whose file is missing opens an error naming the path instead of the menu; OK
		// deletes the row and reloads the list.
		shadowOf(listView()).performItemClick(position(gone.getTitle()));
		AppHost.idle();
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("File:\n" + gone.getFilePath() + "\n was not found.\nDelete it from the list.", shadowOf(error).getMessage());
		reload(() -> okOnLatestDialog());
		assertEquals(2, AppHost.rows().size());
		assertNull(row(gone.getTitle()));
		assertEquals(2, listView().getAdapter().getCount());
	}

	@Test
	public void editTitleRenamesFileAndRowRefusesBadTitlesAndIsRefusedWhilePlaying() throws Exception {
		threeRows();
		DBData two = row("two.wav");
		new File(folder, "taken.wav").createNewFile();
		menu("two.wav", 1);
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText title = (EditText) dialog.findViewById(R.id.edit_dialog_edit_tile);
		assertEquals("two.wav", title.getText().toString());
		// Each bad title shows its toast and keeps the dialog open. The cases are an empty title,
		// a forbidden character, and a title that with .wav added names a file already in the
		// folder.
		String[][] refused = {{"", "Title wav null"}, {"a\\b", "\\/:*?\"<>| These cannot be used."},
				{"taken", "The same title already exists."}};
		for (String[] bad : refused) {
			title.setText(bad[0]);
			dialog.findViewById(R.id.button_dialog_edit_title_ok).performClick();
			assertEquals(bad[1], ShadowToast.getTextOfLatestToast());
			assertTrue(dialog.isShowing());
		}
		title.setText("a".repeat(300)); // longer than a file name may be: the rename fails
		dialog.findViewById(R.id.button_dialog_edit_title_ok).performClick();
		assertTrue(dialog.isShowing());
		// The failed rename leaves the row's path unchanged.
		assertEquals(two.getFilePath(), row("two.wav").getFilePath());
		title.setText("second take");
		// A good title renames the file to the title plus the old extension, updates path and
		// title under the same id, and closes the dialog.
		reload(() -> dialog.findViewById(R.id.button_dialog_edit_title_ok).performClick());
		assertFalse(dialog.isShowing());
		DBData renamed = AppHost.rows().stream().filter(d -> d.getId() == two.getId()).findFirst().get();
		assertEquals("second take", renamed.getTitle());
		assertEquals(new File(folder, "second take.wav").getPath(), renamed.getFilePath());
		assertTrue(new File(renamed.getFilePath()).exists());
		assertFalse(new File(two.getFilePath()).exists());
		assertEquals("second take", rowTexts(position("second take"))[0]);

		// While a row plays, editing any title is refused and the file stays where it was.
		menu("one.wav", 0);
		menu("one.wav", 1);
		assertEquals("Don't edit while playback", ShadowToast.getTextOfLatestToast());
		assertTrue(row("one.wav") != null && new File(row("one.wav").getFilePath()).exists());
	}

	@Test
	public void backKeyWhenIdleExitsAndStopsTheService() throws Exception {
		openList();
		// Back with nothing playing asks to exit. OK stops the recorder service and finishes the
		// screen.
		list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("Exit ?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		okOnLatestDialog();
		assertEquals(RecorderService.class.getName(), shadowOf(host.app).getNextStoppedService().getComponent().getClassName());
		assertTrue(list.isFinishing());
	}
}
