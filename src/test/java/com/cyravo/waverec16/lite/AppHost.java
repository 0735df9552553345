package com.cyravo.waverec16.lite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.TabHost;


import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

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

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
