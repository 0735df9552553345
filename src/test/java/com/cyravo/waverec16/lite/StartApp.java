/*
 * Shows the Record tab's start screen through printed output rather than assertions: each label by
 * its resource entry name, then whether the record button is enabled.
 */
package com.cyravo.waverec16.lite;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric (README): launches MainTabActivity on a mounted 1 GB card and
 * prints what the Record tab shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() {
		AppHost.mountCard(1L << 18);
		AppHost host = AppHost.launch();
		RecorderActivity record = host.tab("record", RecorderActivity.class).get();
		// The order of ids is the order of the printed lines.
		int[] ids = {R.id.text_count_time, R.id.text_file_format, R.id.text_sampling_rate, R.id.text_qnt_size_label,
				R.id.text_qnt_size, R.id.text_channel, R.id.text_sd, R.id.text_rec_start, R.id.text_rec_end};
		StringBuilder screen = new StringBuilder("Record tab of " + record.getString(R.string.app_name) + ":\n");
		for (int id : ids) {
			screen.append("  ").append(record.getResources().getResourceEntryName(id)).append(": ")
					.append(((TextView) record.findViewById(id)).getText()).append('\n');
		}
		screen.append("  record button enabled: ").append(record.findViewById(R.id.button_rec_start).isEnabled());
		System.out.println(screen);
	}
}
