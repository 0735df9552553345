package com.cyravo.waverec16.lite;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays the part of Android that Robolectric leaves out: it launches MainTabActivity as the launcher
 * does, creates RecorderService when the app starts it and hands its binder to the screens that bind,
 * and creates a tab's activity from the tab's intent. It also mounts a storage card of a given size.
 */
class AppHost {
	/**
	 * On a device every class that keeps the card's path in a static field gets the same one;
	 * Robolectric gives each test a new one, which a class keeps from the test that first loads it.
	 * Loading them together gives them one card.
	 */
	static final String[] CARD = {MainTabActivity.SD_PATH, RecorderService.SD_PATH, RecorderActivity.SD_PATH,
			MusicListActivity.SD_PATH, SettingsActivity.SD_PATH};

	final Application app = RuntimeEnvironment.getApplication();
	ActivityController<MainTabActivity> main;
	Intent started;
	RecorderService service;

	/** Mounts the card with this many free 4096-byte blocks. */
	static void mountCard(long freeBlocks) {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(MainTabActivity.SD_PATH, (int) Math.max(freeBlocks, 1), (int) freeBlocks, (int) freeBlocks);
	}

	static AppHost launch() {
		AppHost host = new AppHost();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(host.app, MainTabActivity.class.getName());
		host.main = Robolectric.buildActivity(MainTabActivity.class, launcher).setup();
		Intent started = host.started = shadowOf(host.app).getNextStartedService();
		host.service = Robolectric.buildService(RecorderService.class, started).create().startCommand(0, 1).get();
		shadowOf(host.app).setComponentNameAndServiceForBindService(
				new ComponentName(host.app, RecorderService.class), host.service.onBind(started));
		return host;
	}

	<T extends Activity> ActivityController<T> tab(String tag, Class<T> cls) {
		TabHost tabHost = main.get().getTabHost();
		Intent content = shadowOf(shadowOf(tabHost).getSpecByTag(tag)).getContentAsIntent();
		ActivityController<T> controller = Robolectric.buildActivity(cls, content).setup();
		idle();
		return controller;
	}

	/** The service as a screen that binds sees it. */
	IPCMRecorderService binder() {
		return IPCMRecorderService.Stub.asInterface(service.onBind(started));
	}

	/** The recorder's state as the screens ask for it. */
	int state() {
		try {
			return binder().isState();
		} catch (RemoteException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The service's process is gone: each screen bound to it is told so. */
	void disconnect() {
		for (ServiceConnection c : shadowOf(app).getBoundServiceConnections()) {
			c.onServiceDisconnected(new ComponentName(app, RecorderService.class));
		}
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The rate the microphone delivers at. */
	static volatile int rate = 16000;

	/** The microphone: a rising byte pattern, delivered at the take's real rate. */
	static void microphone() {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			int t;

			public int readInByteArray(byte[] b, int off, int n, boolean blocking) {
				for (int i = 0; i < n; i++) b[off + i] = (byte) t++;
				try {
					Thread.sleep(n * 1000L / (rate * 2));
				} catch (InterruptedException e) {
				}
				return n;
			}
		});
	}

	static void pref(String key, String value) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString(key, value).commit();
	}

	/** The rows of the app's table. */
	static List<DBData> rows() {
		DBHelper helper = new DBHelper(RuntimeEnvironment.getApplication());
		List<DBData> rows = new DBDataDAO(helper.getWritableDatabase()).findAll();
		helper.close();
		return rows;
	}

	/**
	 * Writes a mono 16-bit WAVE file of the given length that starts with the samples (the rest is
	 * silence). Its size fields are right, or zero as a take cut short leaves them.
	 */
	static File wav(File file, int rate, long length, boolean rightSizes, short... samples) throws IOException {
		file.getParentFile().mkdirs();
		ByteBuffer b = ByteBuffer.allocate(44 + samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes()).putInt(rightSizes ? (int) (length - 8) : 0).put("WAVEfmt ".getBytes()).putInt(16)
				.putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2)
				.putShort((short) 16).put("data".getBytes()).putInt(rightSizes ? (int) (length - 44) : 0);
		for (short s : samples) b.putShort(s);
		try (RandomAccessFile f = new RandomAccessFile(file, "rw")) {
			f.write(b.array());
			f.setLength(length);
		}
		return file;
	}

	/** Runs the main looper until the app's threads have brought about what is awaited. */
	static void await(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) fail("timed out");
			idle();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
			}
		}
	}

	/** The media recorder of the device: writes 1525 bytes a second of the fake clock at stop. */
	@Implements(MediaRecorder.class)
	public static class WritingMediaRecorder extends ShadowMediaRecorder {
		/** The microphone is held by another app: start fails after a while, as on a device. */
		static volatile boolean busy;
		long started;

		@Implementation
		protected void start() {
			if (busy) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
				}
				throw new IllegalStateException("microphone in use");
			}
			super.start();
			started = System.currentTimeMillis();
		}

		@Implementation
		protected void stop() {
			super.stop();
			try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
				out.write(new byte[(int) (6 + 1525 * (System.currentTimeMillis() - started) / 1000)]);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
	}

}
