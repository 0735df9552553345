/*
 * Checks the WAVE reader on files the test writes. Opening a file parses its format fields.
 * readData fills the buffer with up to its length in samples and returns the count. Past the end,
 * or on a file that cannot be opened, it returns -1.
 */
package com.cyravo.waverec16.lite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ReadWaveTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void readsTheFormatThenTheSamplesInOrderThenMinusOne() throws Exception {
		short[] samples = {0, 1, -1, 32767, -32768, 258, -2, 12345};
		for (int rate : new int[] {8000, 44100}) {
			// The 16 data bytes hold the eight samples. Reads of five give 5 and then 3, and the
			// last two slots of the second buffer stay 0.
			File file = AppHost.wav(new File(dir.getRoot(), rate + ".wav"), rate, 44 + 16, true, samples);
			ReadWave wave = new ReadWave();
			wave.setInputFile(file.getPath());
			assertEquals(1, wave.mChannel);
			assertEquals(rate, wave.mSamplingRate);
			assertEquals(2, wave.mBlockSize);
			assertEquals(16, wave.mQntSize);

			short[] first = new short[5];
			assertEquals(5, wave.readData(first));
			assertArrayEquals(new short[] {0, 1, -1, 32767, -32768}, first);
			short[] rest = new short[5];
			assertEquals(3, wave.readData(rest));
			assertArrayEquals(new short[] {258, -2, 12345, 0, 0}, rest);
			assertEquals(-1, wave.readData(rest));
			wave.close();
		}
	}

	@Test
	public void aFileThatCannotBeOpenedReadsAsItsEnd() {
		ReadWave wave = new ReadWave();
		wave.setInputFile(new File(dir.getRoot(), "none.wav").getPath());
		assertEquals(-1, wave.readData(new short[4]));
		wave.close();
	}
}
