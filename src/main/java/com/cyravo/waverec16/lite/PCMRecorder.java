/*
 * Records microphone PCM into a WAV file. The setters choose the channel count, bytes per sample
 * and sample rate. setOutputFile creates the file, works out the free-space limit and writes a
 * 44-byte header whose two size fields are still zero. prepare builds the AudioRecord, and start
 * runs a background thread that reads frames and appends them to the file. close then patches the
 * size fields. Calls must follow that order because the header and buffer use the earlier fields.
 * Results reach the caller as message codes sent to mHandler, which start and close use without a
 * null check.
 */
package com.cyravo.waverec16.lite;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.StatFs;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * PCMRecorderクラス
 */
public class PCMRecorder {

    /**
     * Upper cap on recorded bytes; setOutputFile lowers MAX_RECORDING_LENGTH to the free space
     * only when the free space is smaller than this.
     */
    public static final long MAX_TIME_LENGTH = Integer.MAX_VALUE;

    /**
     * Values returned by isState.
     */
    public static final int PCMRECORDER_STATE_UNINITIALIZED = -1;
    public static final int PCMRECORDER_STATE_STOP = 0;
    public static final int PCMRECORDER_STATE_RECORDING = 1;
    public static final int PCMRECORDER_STATE_PAUSING = 2;

    /**
     * Codes sent as the message "what" through mHandler.
     */
    public static final int PCMRECORDER_INIT_SUCCESS = 1;
    public static final int PCMRECORDER_RECORDING_START_SUCCESS = 3;
	public static final int PCMRECORDER_RECORDING_PAUSE_SUCCESS = 4;
	public static final int PCMRECORDER_RECORDING_STOP_SUCCESS = 5;
    public static final int PCMRECORDER_INIT_ERROR = -1;
    public static final int PCMRECORDER_RECORDING_START_ERROR = -3;
	public static final int PCMRECORDER_RECORDING_PAUSE_ERROR = -4;
	public static final int PCMRECORDER_RECORDING_STOP_ERROR = -5;
	public static final int SD_ERROR = -20;
    

	/**
	 * setBits compares against 1, and the same value is used as bytes per sample when the header
	 * is built.
	 */
	public static final short ENCODING_PCM_8BIT = 1;
	public static final short ENCODING_PCM_16BIT = 2;

	public static final short CHANNEL_CONFIGURATION_MONO = 1;
	public static final short CHANNEL_CONFIGURATION_STEREO = 2;

	/**
	 * Free bytes in the output directory minus a 2048-byte margin, set by setOutputFile.
	 */
	public long MAX_SD_LENGTH = 0;

	/**
	 * Byte cap on raw_samples; the recording thread stops once it comes within one frame of it.
	 */
	public long MAX_RECORDING_LENGTH = Integer.MAX_VALUE;

    private short mChannel;
    private short mQntSize;
    short mBlockSize;
    private int mSamplingRate;
    private int channelConfig;
    private int audioFormat;

    /**
     * Allocated once by prepare with mFrameSize bytes and reused for every read.
     */
    private byte[] audioBuffer;

    private AudioRecord audioRecord = null;
    private File mFile = null;
    private BufferedOutputStream mAudioData = null;
    private String mFilePath = null;

    int mData_v;

    /**
     * Counts the bytes returned by read since the last setOutputFile, not samples.
     */
    private long raw_samples = 0;

    /**
     * Number of bytes requested from AudioRecord per read.
     */
    private int mFrameSize = 1024;

    /**
     * Marks a pause so that the recording thread keeps the stream open instead of finalizing the
     * file.
     */
    private boolean isPaused = false;
    private boolean isError = false;

    private int bufferMultiplier = 0;

    /**
	 * RIFFチャンクの記録領域．
	 */
    byte []header_data = new byte[] {
    		'R', 'I', 'F', 'F', 					//"RIFF"（リフの文字列の4byte）
    		0, 0, 0, 0,								//RIFFのサイズ［FileSize-(8)byte](まだ未定)
    		'W', 'A', 'V', 'E',						//[WAVE]（ウェーブの文字列の4byte）
    		'f', 'm', 't', ' ', 					//[fmt]（フォーマットの文字列の4byte）
    		16, 0, 0, 0,							//[fmt]チャンクのバイト数（リニアPCMなので16つまり0x10）
    		1, 0,									//フォーマットID（リニアPCMならば1）
    		0, 0,									//チャンネルナンバー（モノラルならば1つまり0x01,ステレオなら2つまり0x02）
    		0, 0, 0, 0,								//サンプリングレート（オーディオサンプル数／秒）［sampling_rate/Hz］(例：CDクオリティならば44100つまり0xAC44)
    		0, 0, 0, 0,								//データ速度（バイト数／秒≒サンプリングレート＊チャンネル数＊ビットナンバー/8）
    		0, 0,									//ブロックサイズ（バイト数:チャンネル数＊ビットナンバー/8）
    		0, 0, 									//サンプルあたりのビットサイズ（8bitモノラルなら8つまり0x08,16bitステレオなら32つまり0x20）
    		'd', 'a', 't', 'a',						//[data]（データの文字列の4byte）
    	    0, 0, 0, 0								//波形データのバイト数(まだ未定)
    };
    
    public Handler mHandler;
    
	public void setHandler(Handler handler) {
		mHandler = handler;
	}


	public PCMRecorder() {
		mHandler = null;
    }

    /**
     * 録音の状態を返します
     * @return -1:未初期化の場合(未設定).
     * @return 0:録音が終了したまたは録音できなかった時
     * @return 1:録音中の時
     * @return 2:一時停止中の時
     */
    public int isState() {
    	// Null until prepare succeeds, and again after release.
    	if(audioRecord == null) {
        	return PCMRECORDER_STATE_UNINITIALIZED;
    	}

		// AudioRecord only reports stopped for both pause and stop, so the isPaused flag tells
		// them apart.
		if(audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING){
			return PCMRECORDER_STATE_RECORDING;
		}else if(audioRecord.getRecordingState()  == AudioRecord.RECORDSTATE_STOPPED && isPaused) {
			return PCMRECORDER_STATE_PAUSING;
		}else if(audioRecord.getRecordingState()  == AudioRecord.RECORDSTATE_STOPPED) {
			return PCMRECORDER_STATE_STOP;
		}

		return PCMRECORDER_STATE_STOP;
	}

	/**
	 * Stopping the AudioRecord ends the thread's loop. With isPaused set, the thread leaves the
	 * stream open and reports PAUSE_SUCCESS, and start can then resume appending to the same file.
	 */
	public void pause() {
		isPaused = true;
		if(audioRecord != null) {
			audioRecord.stop();
		}
	}

	public void stop() {
		// After a pause the thread has already exited, so the header is finalized here directly.
		if(isPaused) {
			isPaused = false;
    		close();
		}else {
			isPaused = false;
			// Stopping the AudioRecord ends the loop, and the thread itself then closes the stream
			// and calls close().
			if(audioRecord != null) {
				audioRecord.stop();
			}
		}
	}

	public void release() {
		if(audioRecord != null) {
			audioRecord.release();
			audioRecord = null;
		}

		if(mFile != null) {
			mFile = null;
		}

		if(mAudioData != null) {
			try { mAudioData.close(); } catch(IOException e) {}
			mAudioData = null;
		}
    }

    /**
     * Returns true as soon as an AudioRecord reaches STATE_INITIALIZED. The base buffer size is
     * the minimum for mono 16-bit at mSamplingRate.
     */
    public boolean prepare()
    {
    	boolean result = false;

    	//AudioRecordを設定している場合は解放
    	if(audioRecord != null) {
    		audioRecord.release();
    		audioRecord = null;
    	}

		int audioBufSize = 0;

		//AudioRecord初期設定
		audioBufSize = AudioRecord.getMinBufferSize(
				mSamplingRate,
	    		AudioFormat.CHANNEL_CONFIGURATION_MONO,
	    		AudioFormat.ENCODING_PCM_16BIT
	    		);

		//初期化できるまでバッファ倍率を半分ずつ下げて試す
		for(bufferMultiplier = 100;bufferMultiplier >= 1;bufferMultiplier /= 2){
		    try {
		    	audioRecord = new AudioRecord(
		    			MediaRecorder.AudioSource.MIC,
		    			mSamplingRate,
		    			channelConfig,
		    			audioFormat,
		    			bufferMultiplier * audioBufSize);
		    }catch (IllegalArgumentException e) {

		    }catch (Exception  e) {

			}
			if(audioRecord != null){
				if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED){
					result = true;
					break;
				}
				else if (audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED){
					// The failed instance is released so the next, smaller size starts fresh.
					audioRecord.release();
					audioRecord = null;
				}
			}
		}

		//PCM用バッファ設定
    	if(audioBuffer == null) {
    		audioBuffer = new byte[mFrameSize];
    	}

    	return result;
    }

    public void start()
    {
    	// Clearing both flags lets start also resume after pause, appending to the still-open
    	// stream.
    	isPaused = false;
    	isError = false;
    	new Thread(){
        	public void run(){
        		// Raised priority reduces the chance that reads fall behind the microphone.
        		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

        		int ret = 0;

        		try {
        			audioRecord.startRecording();
            		mHandler.sendEmptyMessage(PCMRECORDER_RECORDING_START_SUCCESS);

                	// Runs until pause, stop or the length limit stops the AudioRecord.
                	while (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                		//データ読み込み
                		ret = audioRecord.read(audioBuffer, 0, mFrameSize);

                		//録音
                		mAudioData.write(audioBuffer, 0, ret);
                		// The stream may stay open across a pause, and close() takes the sizes
                		// from the file's length on disk, so each frame is flushed to count in it.
                		mAudioData.flush();

                		raw_samples += ret;

                		//メモリ残量が足りなければ止める
                		if(raw_samples >= (MAX_RECORDING_LENGTH - mFrameSize)){
                			audioRecord.stop();
                			// The limit counts as a stop, so the file is finalized rather than
                			// paused.
                			isPaused = false;
                		}
                	}

                	// Only a full stop closes the stream; a pause leaves it open for the next
                	// start.
                	if(!isPaused) {
                		mAudioData.flush();
                		mAudioData.close();
                	}
                }catch(IllegalStateException e) {
                	isError = true;
                }catch(IOException e) {
                	isError = true;
                }catch(Exception e) {
                	isError = true;
                }finally {
                	// When not paused, close() patches the header and reports success or error,
                	// even after a caught exception.
                	if(!isPaused) {
            			close();
                	}else {
                		// A paused run that failed discards the recorder and stream and reports
                		// START_ERROR.
                		if(isError) {
            				release();
            				mHandler.sendEmptyMessage(PCMRECORDER_RECORDING_START_ERROR);
                		}else {
                			mHandler.sendEmptyMessage(PCMRECORDER_RECORDING_PAUSE_SUCCESS);
                		}
                	}
                }
        	}
    	}.start();
    }

    /**
     * Reopens the file by path to patch the header. On success it releases everything and sends
     * STOP_SUCCESS; any failure sends START_ERROR.
     */
    public void close(){
    	boolean result;

    	try {
    		// write file header
    		result = closeWav(new RandomAccessFile(mFilePath,"rw"));
    	}catch(FileNotFoundException e){
    		release();
    		mHandler.sendEmptyMessage(PCMRECORDER_RECORDING_START_ERROR);
    		return;
    	}catch(Exception e) {
    		release();
    		mHandler.sendEmptyMessage(PCMRECORDER_RECORDING_START_ERROR);
    		return;
    	}

    	if(result){
            release();
    		mHandler.sendEmptyMessage(PCMRECORDER_RECORDING_STOP_SUCCESS);
    	}
    	else{
    		mHandler.sendEmptyMessage(PCMRECORDER_RECORDING_START_ERROR);
    	}
    }

    /**
     * Writes the file length minus 8 at offset 4 and the length minus 44 at offset 40, both as
     * little-endian 32-bit values. For example, an 88,244-byte file gets 88,236 (AC 58 01 00) and
     * 88,200 (88 58 01 00).
     */
    private boolean closeWav(RandomAccessFile fileWav)
    {
    	byte[] uint32 = new byte[4];

        try {
            long pcm_size = fileWav.length() - 8;
            long pcm_samples = fileWav.length() - 44;

            // in 32bit
            uint32[0] = (byte)( pcm_size & 0x000000ff );
            uint32[1] = (byte)((pcm_size & 0x0000ff00) >>> 8);
            uint32[2] = (byte)((pcm_size & 0x00ff0000) >>> 16);
            uint32[3] = (byte)((pcm_size & 0xff000000) >>> 24);
            fileWav.seek(4);
            fileWav.write(uint32);

            // in 32bit
            uint32[0] = (byte)( pcm_samples & 0x000000ff );
            uint32[1] = (byte)((pcm_samples & 0x0000ff00) >>> 8);
            uint32[2] = (byte)((pcm_samples & 0x00ff0000) >>> 16);
            uint32[3] = (byte)((pcm_samples & 0xff000000) >>> 24);
            fileWav.seek(40);
            fileWav.write(uint32);

            fileWav.close();
        }catch(IOException e) {
        	release();
            return false;
        }catch(Exception e) {
        	release();
        	return false;
        }finally {
        	// Closing a RandomAccessFile that is already closed has no effect, so the second close
        	// after a successful write is harmless.
        	try { fileWav.close(); } catch(IOException e) {}
        }
    	return true;
    }

	public void setChannel(short channel)
	{
		mChannel = channel;

	    // 1 selects mono and any other value stereo; mChannel goes into the header unchanged.
	    if (mChannel == 1)
	    	channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
	    else
	    	channelConfig = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
	}

	public void setBits(short bits)
	{
		mQntSize = bits;

		// The argument is bytes per sample: 1 selects 8-bit and anything else 16-bit, and the
		// header multiplies it by 8.
		if (mQntSize == 1)
			audioFormat = AudioFormat.ENCODING_PCM_8BIT;
		else
			audioFormat = AudioFormat.ENCODING_PCM_16BIT;
	}

	/**
	 * Must be set before setOutputFile and prepare, which both read it.
	 */
	public void setSamplingRate(int sampling_rate) {
		mSamplingRate = sampling_rate;
	}

	/**
	 * Replaces any existing file, recomputes the space limit, opens the stream and writes the
	 * header. It returns false if a step fails.
	 */
	public boolean setOutputFile(String filePath) {
		if(mFile != null) {
			mFile = null;
		}

		mFile = new File(filePath);
		if(mFile == null)
	    	return false;
	    else if (!mFile.getParentFile().exists() && !mFile.getParentFile().mkdirs()){
	    	return false;
	    }

	    if (mFile.exists()){
		    mFile.delete();
	    }

	    try {
	    	mFile.createNewFile();
	    }catch(IOException e){
	    	return false;
	    }catch(Exception e){
	    	return false;
	    }

	    mFilePath = mFile.getAbsolutePath();

	    //スペースの残量の有り無し
	    StatFs stat = new StatFs(mFile.getParent());
	    // The long cast keeps the product of block count and block size from overflowing int.
	    MAX_SD_LENGTH = (long)stat.getFreeBlocks() * stat.getBlockSize() - 2048;

	    if(MAX_SD_LENGTH < MAX_TIME_LENGTH) {
	    	MAX_RECORDING_LENGTH = MAX_SD_LENGTH;
	    }

		if(mAudioData != null) {
			try { mAudioData.close(); } catch(IOException e) {}
			mAudioData = null;
		}
		// Reset so the length limit counts only this file's data.
		raw_samples = 0;

		try {
			mAudioData = new BufferedOutputStream(new FileOutputStream(mFile));
		}catch (FileNotFoundException e) {
			return false;
		}catch (Exception e) {
			return false;
		}

	    //レコーダ用ヘッダ設定
		//チャンネル数
		header_data[22] = (byte)(mChannel&0x00ff);
		// Channel count as little-endian 16-bit at offset 22.
		header_data[23] = (byte)((mChannel&0xff00) >>> 8);

		//サンプリングレート
	    header_data[24] = (byte)(mSamplingRate&0x000000ff);
	    // Sample rate as little-endian 32-bit at offset 24.
	    header_data[25] = (byte)((mSamplingRate&0x0000ff00) >>> 8);
	    header_data[26] = (byte)((mSamplingRate&0x00ff0000) >>> 16);
	    header_data[27] = (byte)((mSamplingRate&0xff000000) >>> 24);

		//データ速度
	    int data_v = mSamplingRate * mChannel * mQntSize;
		// Byte rate, for example 44100 × 2 channels × 2 bytes = 176,400, written as 10 B1 02 00 at
		// offset 28.
		header_data[28] = (byte)(data_v&0x000000ff);
		header_data[29] = (byte)((data_v&0x0000ff00) >>> 8);
		header_data[30] = (byte)((data_v&0x00ff0000) >>> 16);
		header_data[31] = (byte)((data_v&0xff000000) >>> 24);

		//ブロックサイズ
		short block_size = (short) (mChannel * mQntSize);
		// Bytes per frame at offset 32, for example 4 for 16-bit stereo.
		header_data[32] = (byte)(block_size&0x00ff);
		header_data[33] = (byte)((block_size&0xff00) >>> 8);

		//量子化サイズ
	    short qnt_bits = (short) (mQntSize * 8);
		// Bits per sample at offset 34, for example 2 × 8 = 16.
		header_data[34] = (byte)(qnt_bits&0x00ff);
		header_data[35] = (byte)((qnt_bits&0xff00) >>> 8);

	    try {
	    	// The header goes first with its size fields still zero; closeWav fills them in after
	    	// recording.
	    	mAudioData.write(header_data);
	    	mAudioData.flush();
	    }catch(IOException e) {
	    	return false;
	    }catch (Exception e) {
	    	return false;
		}

	    return true;
	}
}
