/*
 * Opens a WAV file in the recorder's 44-byte layout and reads the channel count, sample rate,
 * block size and bits per sample from fixed offsets. It then leaves the file pointer at offset 44,
 * so readData returns the PCM as 16-bit little-endian samples. setInputFile must run before
 * readData, and close releases the file.
 */
package com.cyravo.waverec16.lite;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/*
 * クラス：ファイルリーダー側
 * 
 */
public class ReadWave {
	private static final String TAG = "WAVE";

	int mSamplingRate = 0;
	long fileSize = 0;
	long waveDataSize = 0;
	long waveLength = 0;
	short data;

	short mChannel;
	short mBlockSize;
	short mQntSize;

	// readする時に使用するバッファ
	byte[] buf = new byte[4];

	// ファイル名が入る変数
	String mFileName = null;

	// ファイルそのものが入った変数
	File mFile = null;

	BufferedInputStream mBis = null;
	// 読み込むWAVEファイル
	RandomAccessFile mFileWave = null;

	/**
	 * Fills data with up to data.length samples and returns how many were read. It returns -1 only
	 * when the end is hit before the first sample, and a partial count after an IOException.
	 */
	public int readData(short [] data) {
		int i, ret;
		int samples = data.length;
		int count = 0;

		// A file that setInputFile could not open reads as its end.
		if (mFileWave == null) return -1;
		try {
			for (i = 0; i < samples; i++) {
				// 1サンプル(2バイト)ずつ読み込む
				ret = mFileWave.read(buf, 0, 2);
				if(ret < 0) {
					// 끝
					Log.v(TAG,"end. "+mFileWave.getFilePointer());
					Log.v(TAG,"ret = "+ret);

					// An end reached after some samples returns the count read so far instead.
					if(i == 0){
						count = -1;
					}
					break;
				}
				else if (ret!=1) {
					// リトルエンディアンの16bit値に変換
					data[i] = (short) ((0xff00 & (buf[1] << 8)) + (0x00ff & buf[0]));
					count++;
				}
				else {
					// A single trailing byte cannot form a sample, so reading stops there.
					Log.v(TAG,"error");
					break;
				}
			}
		} catch (IOException e) {
			Log.v(TAG, e.getMessage());
		}
		return count;
	}

	public void close() {
		if (mFileWave != null) {
			try {
				mFileWave.close();
				mFileWave = null;
			} catch (IOException e) {
				Log.v(TAG, e.getMessage());
				// 失敗
			}
		}

		if (mFile != null) {
			mFile = null;
		}
	}

	/**
	 * If opening fails, mFileWave stays null, the length call below throws, and the last catch
	 * logs it.
	 */
	public void setInputFile(String file_path) {
		try {
			mFileWave = new RandomAccessFile(file_path , "r");
		} catch (FileNotFoundException e) {
			Log.v(TAG, "1:" + e.getMessage());
		} catch (Exception e) {
			Log.v(TAG, "2:" + e.getMessage());
		}

		try {
			// 파일사이즈 읽어오기
			fileSize = (mFileWave.length()) - 8;
			waveDataSize = mFileWave.length() - 44;

			//22=2byte
			mFileWave.seek(22);
			mFileWave.read(buf, 0, 2);
			mChannel = (short) ((0xff00 & (buf[1] << 8)) + (0x00ff & buf[0]));

			mFileWave.seek(24);
			mFileWave.read(buf, 0, 4);
			// Example: bytes 44 AC 00 00 give 44100.
			mSamplingRate = ((0xff000000 & (buf[3] << 24)) + (0x00ff0000 & (buf[2] << 16)) + (0x0000ff00 & (buf[1] << 8)) + (0x000000ff & buf[0]));

			mFileWave.seek(32);
			mFileWave.read(buf, 0, 2);
			mBlockSize = (short) ((0xff00 & (buf[1] << 8)) + (0x00ff & buf[0]));

			mFileWave.seek(34);
			mFileWave.read(buf, 0, 2);
			// Holds bits per sample, such as 16, unlike the recorder's mQntSize, which holds
			// bytes.
			mQntSize = (short) ((0xff00 & (buf[1] << 8)) + (0x00ff & buf[0]));

			// Counts frames, for example 88,200 data bytes ÷ block size 4 = 22,050. A zero block
			// size throws here, skipping the seek to 44.
			waveLength = waveDataSize / (mBlockSize);


			mFileWave.seek(36);
			mFileWave.read(buf, 0, 4);
			// The data chunk id is read only for logging.
			String str = new String(buf, "UTF-8");
			Log.v(TAG, "str=" + str); // 문자열 출력
			Log.v(TAG, "readWave channel:" + mChannel); // 1Mono,2Dual
			Log.v(TAG, "readWave sampling_rate:" + mSamplingRate); // samplingRate
			Log.v(TAG, "readWave qnt_size:" + mQntSize);
			Log.v(TAG, "readWave block_size:" + mBlockSize);

			// Positions the file at the first PCM byte for readData.
			mFileWave.seek(44);

		} catch (IOException e) {
			Log.v(TAG, "3:" + e.getMessage());
		} catch (Exception e) {
			Log.v(TAG, "4:" + e.getMessage());
		}
	}
}
