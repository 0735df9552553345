/*
 * Records and plays back audio files in a background service that clients drive over a binder
 * interface, and reports back to registered remote listeners. Each start picks one of two
 * recording paths from the preferences: PCMRecorder writing a .wav file, or MediaRecorder writing
 * a .3gp file. Both paths build a timestamped file under the chosen external-storage directory,
 * cap its length by free space, and on a successful stop store a DBData row through DBDataDAO.
 * Three handlers carry state changes: recorderHandler for recorder start, stop and error codes,
 * mHandler for one-second elapsed-time ticks, and mMediaHandler for MediaPlayer events and
 * position updates. A phone-state listener pauses or stops work during calls, and a battery
 * receiver registered while recording stops it at low charge.
 */
package com.cyravo.waverec16.lite;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaRecorder;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Recorder, player and notification state all live in instance fields that the binder stub, the
 * handlers and the listeners read and write. onCreate must run first because it sets mContext,
 * mTelManager and mDataDAO, which those paths use.
 */
public class RecorderService extends Service  {

	/**
	 * Byte cap for a .wav recording before free space is taken into account. With BPS of 32000 at
	 * 16000 Hz it allows 2147483647 / 32000 = 67108 seconds.
	 */
	public static final long MAX_WAVE_REC = Integer.MAX_VALUE;
	/**
	 * Byte cap for a .3gp recording. Divided by the BPS of 1525 set in prepareMediaRecorder, it
	 * gives 43200 seconds, the same as the initial MAX_REC_TIME.
	 */
	private static final int MAX_3GPP_REC = 65880000;
	public static final String SD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
	public static final String APP_PATH = "/data/data/" + RecorderService.class.getPackage().getName() + "/files";
	
	/**
	 * Preference keys read by StartOrPause and the prepare methods. The format value is compared
	 * with ".wav" and ".3gp", the save directory defaults to "PCMRECORDER", and the sampling rate
	 * is stored as a string.
	 */
	private static final String KEY_FILE_FORMAT = "key_file_format";
	private static final String KEY_SAVE_DIR = "key_save_dir";
	private static final String KEY_SAMPLING_RATE = "key_sampling_rate";


	private NotificationManager mNotificationManager;
	
	/**
	 * Longest recording in seconds, recomputed by each prepare method as MAX_RECORDING_LENGTH /
	 * BPS. Only the 3GPP tick compares mCountTime against it, and isMAX returns it to clients.
	 */
	private int MAX_REC_TIME = 12*60*60 ;
	/**
	 * Free bytes in FILE_PATH minus 2048, filled in by the prepare methods.
	 */
	public long MAX_SD_LENGTH = 0;
	/**
	 * The smaller of the format's byte cap and MAX_SD_LENGTH.
	 */
	public long MAX_RECORDING_LENGTH = 0;
	/**
	 * Divisor that turns MAX_RECORDING_LENGTH into seconds: the sampling rate times 2 for WAVE, or
	 * a fixed 1525 for 3GPP.
	 */
	public int BPS = 1;

	/**
	 * Directory of the last prepared recording, rebuilt from KEY_SAVE_DIR on each prepare.
	 */
	public String FILE_PATH = SD_PATH + "/PCMRECORDER";

	/**
	 * Loaded in StartOrPause. The prepare methods read it, so they depend on StartOrPause having
	 * run first.
	 */
	SharedPreferences mPref = null;

	private Context mContext = null;

	/**
	 * Used only by the 3GPP path and set when MEDIARECORDER_RECORDING_START_SUCCESS is handled;
	 * stopMediaRecorder does nothing while it is false.
	 */
	private boolean isRecording = false;

	/**
	 * Chosen from the preferences in StartOrPause. The binder stop and isState calls, the phone
	 * listener and the battery receiver all use it to pick the WAVE or 3GPP branch.
	 */
	public int isFileFormat = FILE_FORMAT_WAVE;
	public static final int FILE_FORMAT_WAVE = 1;
	public static final int FILE_FORMAT_3GPP = 2;
	
	private int mNumListeners = 0;
	/**
	 * Loop index shared by every listener broadcast in the handlers.
	 */
	private int k = 0 ;
	/**
	 * Elapsed seconds of the current recording. It is incremented after each countup broadcast, so
	 * after the tick that reported N it holds N+1.
	 */
	private int mCountTime = 0;

	DBHelper mDBHelper = null ;
	DBDataDAO mDataDAO = null ;
	/**
	 * Metadata for the recording in progress. It is created after a successful prepare, then
	 * stored and cleared by the stop-success branches of recorderHandler.
	 */
	DBData mData = null;

	PCMRecorder mPCMRecorder = null ;
	MediaRecorder mMediaRecorder = null;
	
	TelephonyManager mTelManager = null ;
 
	//MediaPlayer
	MediaPlayer mMediaPlayer = null ;

	private boolean isMediaPlayerPlaying = false ;
	private boolean isMediaPlayerPausing = false ;
	
	/**
	 * Set by stopMediaPlayer and cleared by prepareMediaPlayer. It is checked when preparation
	 * finishes, so a stop requested in the meantime sends ON_STOP instead of starting playback.
	 */
	private boolean isStopMediaPlayer = false ;
	
	private PowerManager.WakeLock mWakeLock;

	/**
	 * Row being played back. startPlayback compares its id with the requested one to decide
	 * between toggling and loading a new file.
	 */
	DBData mItem = null;
	
	/**
	 * Last position passed to onProgressChanged; the debounced MEDIAPLAYER_ON_PROGRESS message
	 * applies it.
	 */
	private int mProgress = 0 ;
	
	/**
	 * Set when a call pauses a WAVE recording. Ringing followed by off-hook therefore pauses only
	 * once, and going idle resumes only a recording that a call paused.
	 */
	private boolean isRinging = false ;

	/**
	 * Tick codes for mHandler: WAVE ticks run without a limit, while 3GPP ticks are checked
	 * against MAX_REC_TIME.
	 */
	private static final int COUNTUP_MESSAGE = 0;
	private static final int COUNTUP_MESSAGE_3GPP = 100;

	/**
	 * Message codes for mMediaHandler. The MEDIAPLAYER_STATUS values are what isMediaPlayerStatus
	 * returns to clients.
	 */
	private static final int MEDIAPLAYER_ON_STOP = 1000 ;
	private static final int MEDIAPLAYER_COMPLETION = 1001 ;
	private static final int MEDIAPLAYER_ERROR = 1002 ;
	private static final int MEDIAPLAYER_ON_PREPARED = 1003 ;

	private static final int MEDIAPLAYER_ON_CHANGE = 1005 ;
	private static final int MEDIAPLAYER_ON_START = 1006 ;
	private static final int MEDIAPLAYER_ON_PAUSE = 1007 ;
	private static final int MEDIAPLAYER_ON_PROGRESS = 1008 ;

	public static final int MEDIAPLAYER_STATUS_NOINIT = -1;
	public static final int MEDIAPLAYER_STATUS_NOSTAT = 0;
	public static final int MEDIAPLAYER_STATUS_PLAYING = 1;
	public static final int MEDIAPLAYER_STATUS_PAUSING = 2;
	
	/**
	 * mHandler code that shows a toast when external storage is not mounted.
	 */
	private static final int SD_NOT_MOUNT = -1 ;


	/**
	 * Builds the output directory and file name, computes the free-space limit, and, if there is
	 * room, creates and prepares a new PCMRecorder. It returns PCMRECORDER_INIT_SUCCESS, SD_ERROR
	 * or PCMRECORDER_RECORDING_START_ERROR. A save dir of "a/b" gives SD_PATH + "/a/b", and a
	 * 16000 Hz file is named from the current yyyyMMddHHmmss timestamp plus "_16000.wav".
	 */
	public int preparePCMRecorder(int sampling_rate){
		int ret = 0;
		String dirPath = SD_PATH;
		String saveDir = mPref.getString(KEY_SAVE_DIR, "PCMRECORDER");
		String[] dirNames = saveDir.split("/");
		if (dirNames != null && dirNames.length > 0){
			for (int i=0; i<dirNames.length; i++){
				if (!dirNames.equals(""))
					dirPath += "/" + dirNames[i];
			}
		} else {
			dirPath = SD_PATH + "/" + saveDir;
		}
		// The directory is kept in the FILE_PATH field and created along with any missing parents
		// before StatFs reads it.
		FILE_PATH = dirPath;

		File file = new File(FILE_PATH);
		if (!file.exists()) {
			file.mkdirs();
		}

		Date date = new Date();
		String file_date = new SimpleDateFormat("yyyyMMddHHmmss").format(date);
		String file_path = FILE_PATH + "/" + file_date + "_" + sampling_rate + ".wav";

		String file_name = file_date + "_" + sampling_rate ;

		StatFs  statFs = new StatFs(FILE_PATH);
		// The cast to long is applied before the multiply, so large free totals do not overflow
		// int; 2048 bytes are held back from the total.
		MAX_SD_LENGTH = (long) statFs.getFreeBlocks() * statFs.getBlockSize() - 2048 ;

		MAX_RECORDING_LENGTH = MAX_WAVE_REC  ;

		// Free space wins when it is smaller. For example, 10,002,048 free bytes give
		// MAX_SD_LENGTH of 10,000,000, which at 16000 Hz (BPS 32000) allows 312 seconds.
		if (MAX_SD_LENGTH < MAX_RECORDING_LENGTH)
			MAX_RECORDING_LENGTH = MAX_SD_LENGTH;

		BPS = sampling_rate * 2;

		MAX_REC_TIME = (int) (MAX_RECORDING_LENGTH / BPS);
		String save_time = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(date);
		// Fewer usable bytes than BPS, for example under 32000 at 16000 Hz, makes MAX_REC_TIME 0,
		// and the method returns SD_ERROR without touching the recorder.
		if (MAX_REC_TIME < 1) {
			// not enough free space
					ret = PCMRecorder.SD_ERROR;
		} else {

				// Any earlier recorder is released before a new one is built, so this method
				// leaves at most one PCMRecorder in the field.
				if (mPCMRecorder != null)	{
					mPCMRecorder.release();
					mPCMRecorder = null ;
				}

				mPCMRecorder = new PCMRecorder();
				// Hands recorderHandler to the recorder so its codes land in the same dispatch as
				// the service's own.
				mPCMRecorder.setHandler(recorderHandler);

				mPCMRecorder.setSamplingRate(sampling_rate);
				mPCMRecorder.setBits(PCMRecorder.ENCODING_PCM_16BIT);
				mPCMRecorder.setChannel(PCMRecorder.CHANNEL_CONFIGURATION_MONO);

				if (!mPCMRecorder.setOutputFile(file_path)){
					ret = PCMRecorder.PCMRECORDER_RECORDING_START_ERROR;
				} else {
					if (!mPCMRecorder.prepare()){
						ret = PCMRecorder.PCMRECORDER_RECORDING_START_ERROR;
					} else {
						// Metadata is built only after the file is set and prepared. It then waits
						// in mData until the stop-success branch stores it.
						if (mData != null)	mData = null ;
						mData = new DBData();
						mData.setFileFormat("WAVE");
						mData.setFilePath(file_path);
						mData.setSaveTime(save_time);
						mData.setSamplingRate(sampling_rate);
						mData.setTitle(file_name);
						ret = PCMRecorder.PCMRECORDER_INIT_SUCCESS;
					}
				}
		}
		return ret ;
	}

	/**
	 * Posts the "Recording" notification except when resuming from a pause, where the earlier
	 * notification is still showing, then starts the recorder.
	 */
	public void exeStartPCMRecorder() {
		if (mPCMRecorder.isState() != PCMRecorder.PCMRECORDER_STATE_PAUSING)
			showMessageToStatusBar("Recording");
		mPCMRecorder.start();
	}
	
	/**
	 * A negative prepare result is forwarded to recorderHandler as an error code. Otherwise both
	 * tick messages are cleared and the count is reset to 0 before starting, so a single tick loop
	 * runs.
	 */
	public void startPCMRecorder(int sampling_rate) {
		int ret = preparePCMRecorder(sampling_rate);

		if (ret < 0) {
			recorderHandler.sendEmptyMessage(ret);
		}
		else {
			mHandler.removeMessages(COUNTUP_MESSAGE);
			mHandler.removeMessages(COUNTUP_MESSAGE_3GPP);
			mCountTime = 0 ;
			exeStartPCMRecorder() ;
			mHandler.sendEmptyMessage(COUNTUP_MESSAGE);
		}
	}
	/**
	 * Resumes only a paused recorder, by preparing it again. mCountTime is not reset, so the count
	 * continues from where the pause left it. Any other state is left alone, which lets the phone
	 * listener call this whenever the line goes idle.
	 */
	public void restartPCMRecorder(){
		if (mPCMRecorder == null) {
			recorderHandler.sendEmptyMessage(PCMRecorder.PCMRECORDER_RECORDING_START_ERROR);
		}
		else if (mPCMRecorder.isState() == PCMRecorder.PCMRECORDER_STATE_PAUSING) {
			if (!mPCMRecorder.prepare()) {
				recorderHandler.sendEmptyMessage(PCMRecorder.PCMRECORDER_RECORDING_START_ERROR);
			}
			else {
				exeStartPCMRecorder() ;
				mHandler.removeMessages(COUNTUP_MESSAGE);
				mHandler.sendEmptyMessage(COUNTUP_MESSAGE);
			}
		}
	}
	
	/**
	 * Stops the WAVE tick loop and resets the count. It then closes a recorder whose state is
	 * below PCMRECORDER_STATE_RECORDING, or stops one that is recording; the stop-success branch
	 * of recorderHandler stores the file.
	 */
	public void stopPCMRecorder() {
		mHandler.removeMessages(COUNTUP_MESSAGE);
		mCountTime = 0;
		if (mPCMRecorder == null) {
			recorderHandler.sendEmptyMessage(PCMRecorder.PCMRECORDER_RECORDING_START_ERROR);
		}
		else  if (mPCMRecorder.isState() < PCMRecorder.PCMRECORDER_STATE_RECORDING) {
			mPCMRecorder.close();
		}
		else {
			mPCMRecorder.stop();				
		}
	}	

	/**
	 * Pauses only while recording and stops the ticks; the count stays in mCountTime for
	 * restartPCMRecorder.
	 */
	public void pausePCMRecorder() {
		if (mPCMRecorder == null) {
			recorderHandler.sendEmptyMessage(PCMRecorder.PCMRECORDER_RECORDING_START_ERROR);
		}
		else if (mPCMRecorder.isState() == PCMRecorder.PCMRECORDER_STATE_RECORDING) {
			mPCMRecorder.pause();
			mHandler.removeMessages(COUNTUP_MESSAGE);
		}
	}


	/**
	 * Result codes for the 3GPP path, posted to recorderHandler alongside the PCMRecorder codes.
	 */
	public static final int MEDIARECORDER_RECORDING_START_ERROR = -10;
	public static final int MEDIARECORDER_RECORDING_START_SUCCESS = 10;
	public static final int MEDIARECORDER_RECORDING_STOP_ERROR = -11;
	public static final int MEDIARECORDER_RECORDING_STOP_SUCCESS = 11;

	/**
	 * MediaRecorder.start runs on a new thread at urgent-audio priority. A RuntimeException there
	 * releases the recorder and posts START_ERROR; otherwise START_SUCCESS is posted, and its
	 * handler sets isRecording.
	 */
	public void exeStartMediaRecorder() {
		showMessageToStatusBar("Rec.");
		Thread _thread = new Thread () {
			public void run() {
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
				try {
					mMediaRecorder.start();
				}
				catch (RuntimeException e){
					isRecording = false;
					mMediaRecorder.release();
					mMediaRecorder = null ;
					recorderHandler.sendEmptyMessage(PCMRecorder.PCMRECORDER_RECORDING_START_ERROR);
					return;
				}
				recorderHandler.sendEmptyMessage(MEDIARECORDER_RECORDING_START_SUCCESS);
			}
		};
		_thread.start();
	}

	/**
	 * Synchronized on the service, as stopMediaRecorder is, so the two methods never run at once.
	 * The ticks are cleared before preparing, and on success the 3GPP tick loop starts right away,
	 * before the start thread reports back.
	 */
	public synchronized void startMediaRecorder() {
		mHandler.removeMessages(COUNTUP_MESSAGE);
		mHandler.removeMessages(COUNTUP_MESSAGE_3GPP);
		mCountTime = 0;
		int ret = prepareMediaRecorder();
		if (ret < 0) {
			recorderHandler.sendEmptyMessage(ret);
		}
		else {
			exeStartMediaRecorder() ;
			mHandler.sendEmptyMessage(COUNTUP_MESSAGE_3GPP);
		}
	}
	
	/**
	 * Acts only after start success has set isRecording. Stop and release both finish before
	 * STOP_SUCCESS is posted; an IllegalStateException posts START_ERROR instead, which resets the
	 * recording state.
	 */
	public synchronized void stopMediaRecorder() {
		if (isRecording) {
			mHandler.removeMessages(COUNTUP_MESSAGE_3GPP);
			isRecording = false;
			if (mMediaRecorder != null) {
				try
				{
					mMediaRecorder.stop();
					mMediaRecorder.release();
					mMediaRecorder = null;
				}
				catch (IllegalStateException e){
					recorderHandler.sendEmptyMessage(PCMRecorder.PCMRECORDER_RECORDING_START_ERROR);
					return;
				}
				recorderHandler.sendEmptyMessage(MEDIARECORDER_RECORDING_STOP_SUCCESS);
			}
		}
	}

	/**
	 * Follows the same directory and free-space steps as preparePCMRecorder, but with the 3GPP cap
	 * and BPS 1525. Source, output format and encoder are set before the output file and prepare,
	 * the order MediaRecorder requires. With ample space MAX_REC_TIME is 65880000 / 1525 = 43200
	 * seconds.
	 */
	public int prepareMediaRecorder() {

		int ret = 0 ;
		
		if (mMediaRecorder != null) {
			mMediaRecorder.release();
			mMediaRecorder = null;
		}

		mMediaRecorder = new MediaRecorder();

		mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

		
		String dirPath = SD_PATH;
		String saveDir = mPref.getString(KEY_SAVE_DIR, "PCMRECORDER");
		String[] dirNames = saveDir.split("/");
		if (dirNames != null && dirNames.length > 0){
			for (int i=0; i<dirNames.length; i++){
				if (!dirNames.equals(""))
					dirPath += "/" + dirNames[i];
			}
		} else {
			dirPath = SD_PATH + "/" + saveDir;
		}
		FILE_PATH = dirPath;

		File file = new File(FILE_PATH);
		if (!file.exists()) {
			file.mkdirs();
		}

		StatFs statFs = new StatFs(FILE_PATH);
		MAX_SD_LENGTH = (long) statFs.getFreeBlocks() * statFs.getBlockSize() - 2048 ;

		MAX_RECORDING_LENGTH = MAX_3GPP_REC ;
		if (MAX_SD_LENGTH < MAX_RECORDING_LENGTH)
			MAX_RECORDING_LENGTH = MAX_SD_LENGTH;
		
		BPS = 1525;
		MAX_REC_TIME = (int) (MAX_RECORDING_LENGTH / BPS) ;
		
		if (MAX_REC_TIME < 1) {
			// not enough free space
			ret = PCMRecorder.SD_ERROR;
		}
		else {
			Date date = new Date();
			String file_date = new SimpleDateFormat("yyyyMMddHHmmss").format(date);
			String file_path = FILE_PATH + "/" + file_date + ".3gp";
			String file_name = file_date ;
			mMediaRecorder.setOutputFile(file_path);

			// ret is preset to START_ERROR so that either prepare exception returns it directly.
			// The .3gp name carries only the timestamp, with no rate.
			ret = PCMRecorder.PCMRECORDER_RECORDING_START_ERROR;
			try {
				mMediaRecorder.prepare();
			}
			catch (IllegalStateException e) {
				return ret;
			}
			catch (IOException e) {
				return ret;
			}
			String save_time = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(date);
			// No sampling rate is stored for 3GPP; the stop branch takes the duration from the
			// tick count instead.
			if (mData != null)	mData = null;

			mData = new DBData();
			mData.setFileFormat("3GPP");
			mData.setFilePath(file_path);
			mData.setSaveTime(save_time);
			mData.setTitle(file_name);
			ret = PCMRecorder.PCMRECORDER_INIT_SUCCESS;
		}
		return ret ;
	}


	/**
	 * Replaces any old player with a new one, wires listeners that report through mMediaHandler,
	 * and prepares mItem's file synchronously; playback starts only in the ON_PREPARED handler.
	 * isStopMediaPlayer is cleared first so that handler does not treat this load as stopped. Any
	 * setDataSource or prepare exception posts MEDIAPLAYER_ERROR.
	 */
	public void prepareMediaPlayer() {

		isStopMediaPlayer = false ;
		if (mMediaPlayer != null){
			mMediaPlayer.release();
		}

		mMediaPlayer = new MediaPlayer();

		// Clears both flags, releases the player, and leaves notifying listeners and stopping the
		// service to the ERROR handler. Returning true tells MediaPlayer the error was handled, so
		// the completion listener is not called as well.
		mMediaPlayer.setOnErrorListener(new OnErrorListener() {
			public boolean onError(MediaPlayer mp, int what, int extra) {

				isMediaPlayerPlaying = false;
				isMediaPlayerPausing = false ;
				mMediaPlayer.release();

				mMediaHandler.sendEmptyMessage(MEDIAPLAYER_ERROR);
		
				return true;
			}
			
		});
		
		// Clears both flags and leaves the listener broadcast to the COMPLETION handler.
		mMediaPlayer.setOnCompletionListener(new OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				isMediaPlayerPlaying = false;
				isMediaPlayerPausing = false ;
				mMediaHandler.sendEmptyMessage(MEDIAPLAYER_COMPLETION);
			}
			
		});

		// Only posts, so the broadcast and the start of playback happen on mMediaHandler.
		mMediaPlayer.setOnPreparedListener(new OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				mMediaHandler.sendEmptyMessage(MEDIAPLAYER_ON_PREPARED);
			}
			
		});
		
		try {
			mMediaPlayer.setDataSource(mItem.getFilePath());
			mMediaPlayer.prepare();
		}
		catch (IllegalArgumentException e) {
			mMediaHandler.sendEmptyMessage(MEDIAPLAYER_ERROR);
		}
		catch (IllegalStateException e) {
			mMediaHandler.sendEmptyMessage(MEDIAPLAYER_ERROR);
		}
		catch (IOException e) {
			mMediaHandler.sendEmptyMessage(MEDIAPLAYER_ERROR);
		}
	}

	/**
	 * Acts as a toggle on the current item. With no player, or with one that is neither playing
	 * nor paused, it loads the file again. When playing it pauses and stops the position ticks;
	 * when paused it resumes and restarts the ticks through ON_START.
	 */
	public void startMediaPlayerPlayback() {

		if (mMediaPlayer == null) {
			prepareMediaPlayer();
		}
		else {
			try {
				if (isMediaPlayerPlaying) {
					mMediaPlayer.pause() ;
					isMediaPlayerPlaying = false ;
					isMediaPlayerPausing = true ;
					mMediaHandler.removeMessages(MEDIAPLAYER_ON_CHANGE);
					mMediaHandler.sendEmptyMessage(MEDIAPLAYER_ON_PAUSE);
				}
				else if (isMediaPlayerPausing) {
					mMediaPlayer.start() ;
					isMediaPlayerPlaying = true ;
					isMediaPlayerPausing = false ;
					mMediaHandler.sendEmptyMessage(MEDIAPLAYER_ON_START);
				}
				else {
					prepareMediaPlayer() ;
				}
			}
			catch (IllegalStateException e) {
				mMediaHandler.removeMessages(MEDIAPLAYER_ON_CHANGE);
				mMediaHandler.sendEmptyMessage(MEDIAPLAYER_ERROR);
			}
		}
	}

	/**
	 * Resets the old player, ignoring an IllegalStateException from its current state, then loads
	 * mItem, which startPlayback has just set to the new row.
	 */
	public void startMediaPlayerPlaybackOfNewItem() {
		if (mMediaPlayer == null) {
			prepareMediaPlayer();
		}
		else {
			try {
				mMediaPlayer.reset() ;
			}
			catch (IllegalStateException e) {
			}
			prepareMediaPlayer() ;
		}
	}
	
	/**
	 * Sets isStopMediaPlayer first so a prepare that finishes later does not start playback. The
	 * player is released and mItem cleared only while playing or paused, and every path ends in
	 * one ON_STOP message for the listeners.
	 */
	public void stopMediaPlayer() {
		isStopMediaPlayer = true ;
		
		mMediaHandler.removeMessages(MEDIAPLAYER_ON_CHANGE);
		
		if (mMediaPlayer == null) {
			mMediaHandler.sendEmptyMessage(MEDIAPLAYER_ON_STOP);
		}
		else {
			if ( !(isMediaPlayerPlaying || isMediaPlayerPausing )) {
				mMediaHandler.sendEmptyMessage(MEDIAPLAYER_ON_STOP);
			}
			else {
				try {
					mMediaPlayer.release() ;
					mItem = null;
					isMediaPlayerPlaying = false;
					isMediaPlayerPausing = false ;
					mMediaHandler.sendEmptyMessage(MEDIAPLAYER_ON_STOP);
				}
				catch (IllegalStateException e) {
					mMediaHandler.sendEmptyMessage(MEDIAPLAYER_ON_STOP);
				}
	
			}
		}
	}

	/**
	 * Overrides dispatchMessage, so these codes are handled directly rather than through
	 * handleMessage, and unknown codes fall back to the normal dispatch. Every branch wraps its
	 * listener calls in beginBroadcast and finishBroadcast, and a RemoteException ends that
	 * broadcast early.
	 */
	public Handler recorderHandler = new Handler() {
		
		public void dispatchMessage(Message msg) {
			// Error branch: drops the battery receiver, the wake lock, the notification and both
			// tick loops, clears isRecording, and tells listeners. unregisterReceiver throws
			// IllegalArgumentException when the receiver is not registered; that is ignored here
			// and in the other branches.
			if (msg.what == PCMRecorder.PCMRECORDER_RECORDING_START_ERROR) {
				try {
					unregisterReceiver(mBroadcastReceiver);
				} catch (IllegalArgumentException e) {}
				
				if (mWakeLock != null){
					mWakeLock.release();
					mWakeLock = null ;
				}
				cancelMessageToStatusBar();
				mHandler.removeMessages(COUNTUP_MESSAGE);
				mHandler.removeMessages(COUNTUP_MESSAGE_3GPP);
				mCountTime = 0;
				isRecording = false;

				int num = mListeners.beginBroadcast();
				for(k=0;k<num;k++) {
					try {
						mListeners.getBroadcastItem(k).receiveMessage(PCMRecorder.PCMRECORDER_RECORDING_START_ERROR);
					} catch (RemoteException e) {
						break;
					}
				}
				mListeners.finishBroadcast();
			}
			else if (msg.what == PCMRecorder.SD_ERROR) {
				// Not enough free space: shows a toast, undoes the recording setup and relays
				// SD_ERROR to listeners.
				try {
					unregisterReceiver(mBroadcastReceiver);
				} catch (IllegalArgumentException e) {}

				Toast.makeText(mContext, "There is no capacity of " +
						"SD-card", Toast.LENGTH_SHORT).show();

				if (mWakeLock != null){
					mWakeLock.release();
					mWakeLock = null ;
				}
				cancelMessageToStatusBar();
				mHandler.removeMessages(COUNTUP_MESSAGE);
				mCountTime = 0;
				isRecording = false;

				int num = mListeners.beginBroadcast();
				for(k=0;k<num;k++) {
					try {
						mListeners.getBroadcastItem(k).receiveMessage(PCMRecorder.SD_ERROR);
					} catch (RemoteException e) {
						break;
					}
				}
				mListeners.finishBroadcast();
			}
			else if (msg.what == PCMRecorder.PCMRECORDER_RECORDING_START_SUCCESS) {
				
				
				// Start success registers the battery receiver and takes a fresh partial wake lock
				// so the CPU keeps running with the screen off. The receiver is unregistered first
				// so it is never registered twice.
				try {
					unregisterReceiver(mBroadcastReceiver);
				} catch (IllegalArgumentException e) {}

				IntentFilter filter = new IntentFilter();
				filter.addAction(Intent.ACTION_BATTERY_CHANGED);
		        registerReceiver(mBroadcastReceiver, filter);
					
		        
				if (mWakeLock != null){
					mWakeLock.release();
					mWakeLock = null ;
				}

				PowerManager pm =(PowerManager) getSystemService (POWER_SERVICE) ;
				mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				getClass().getName());
				
				
				mWakeLock.acquire();

				int num = mListeners.beginBroadcast();
				for(k=0;k<num;k++) {
					try {
						mListeners.getBroadcastItem(k).receiveMessage(PCMRecorder.PCMRECORDER_RECORDING_START_SUCCESS);
					} catch (RemoteException e) {
						break;
					}
				}
				mListeners.finishBroadcast();
				
			}
			else if (msg.what == PCMRecorder.PCMRECORDER_RECORDING_PAUSE_SUCCESS) {

				// A pause only needs relaying; the receiver, wake lock and notification stay in
				// place for the resume.
				int num = mListeners.beginBroadcast();
				for(k=0;k<num;k++) {
					try {
						mListeners.getBroadcastItem(k).receiveMessage(PCMRecorder.PCMRECORDER_RECORDING_PAUSE_SUCCESS);
					} catch (RemoteException e) {
						break;
					}
				}
				mListeners.finishBroadcast();
			}
			else if (msg.what == PCMRecorder.PCMRECORDER_RECORDING_STOP_SUCCESS) {
				
				// Stop success releases the recording resources, then measures the file. The
				// duration in seconds is (size - 44) / (rate * 2); for example, 320044 bytes at
				// 16000 Hz give 320000 / 32000 = 10. The row is inserted and, when insert returns
				// above 0, looked up by path so its id can go to listeners. A missing mData, file
				// or DAO is reported as START_ERROR.
				try {
					unregisterReceiver(mBroadcastReceiver);
				} catch (IllegalArgumentException e) {}

				if (mWakeLock != null){
					mWakeLock.release();
					mWakeLock = null ;
				}
				
				cancelMessageToStatusBar();
				mHandler.removeMessages(COUNTUP_MESSAGE);

				mCountTime = 0 ;
				if (mData == null) {
					recorderHandler.sendEmptyMessage(PCMRecorder.PCMRECORDER_RECORDING_START_ERROR);
				}
				else {
					File save = new File(mData.getFilePath()) ;
					if (!save.exists()) {
						recorderHandler.sendEmptyMessage(PCMRecorder.PCMRECORDER_RECORDING_START_ERROR);
					}
					else {
						mData.setFileSize(String.valueOf(save.length()));
						int sec = (int) ((save.length() - 44) / (mData.getSamplingRate() * 2));
						mData.setTime(sec);
							
						if (mDataDAO == null) {
							recorderHandler.sendEmptyMessage(PCMRecorder.PCMRECORDER_RECORDING_START_ERROR);
						}
						else {
							long rc = mDataDAO.insert(mData);
							if (rc > 0) {
								DBData item = mDataDAO.findByName(mData.getFilePath());
								int num = mListeners.beginBroadcast();
								for(k=0;k<num;k++) {
									try {
										mListeners.getBroadcastItem(k).receiveStopSuccess(PCMRecorder.PCMRECORDER_RECORDING_STOP_SUCCESS, item.getId());
									} catch (RemoteException e) {
										break;
									}
								}
								mListeners.finishBroadcast();
							}
							// mData is cleared whether or not the insert succeeded, so a later
							// stop cannot store the same recording again.
							mData = null;
						}
					}
				}
				
			}
			else if (msg.what == MEDIARECORDER_RECORDING_START_SUCCESS) {
				// The 3GPP start success mirrors the WAVE case, and this is the only place
				// isRecording becomes true.
				try {
					unregisterReceiver(mBroadcastReceiver);
				} catch (IllegalArgumentException e) {}

				IntentFilter filter = new IntentFilter();
			    filter.addAction(Intent.ACTION_BATTERY_CHANGED);
		        registerReceiver(mBroadcastReceiver, filter);

				if (mWakeLock != null){
					mWakeLock.release();
					mWakeLock = null ;
				}

				PowerManager pm =(PowerManager) getSystemService (POWER_SERVICE) ;
				mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				getClass().getName());
				
				
				mWakeLock.acquire();
				
				isRecording = true;
				int num = mListeners.beginBroadcast();
				for(k=0;k<num;k++) {
					try {
						mListeners.getBroadcastItem(k).receiveMessage(MEDIARECORDER_RECORDING_START_SUCCESS);
					} catch (RemoteException e) {
						break;
					}
				}
				mListeners.finishBroadcast();
				
			}
			else if (msg.what == MEDIARECORDER_RECORDING_STOP_SUCCESS) {
				// For 3GPP stop success the duration is mCountTime - 1, because the tick loop
				// increments after each report. The stored time is therefore the last count sent
				// to listeners.
				if (mWakeLock != null){
					mWakeLock.release();
					mWakeLock = null ;
				}
				try {
					unregisterReceiver(mBroadcastReceiver);
				} catch (IllegalArgumentException e) {}
				
				cancelMessageToStatusBar();
				mHandler.removeMessages(COUNTUP_MESSAGE_3GPP);

				if (mData == null) {
					recorderHandler.sendEmptyMessage(PCMRecorder.PCMRECORDER_RECORDING_START_ERROR);
				}
				else {
					File save = new File(mData.getFilePath()) ;
					if (!save.exists()) {
						recorderHandler.sendEmptyMessage(PCMRecorder.PCMRECORDER_RECORDING_START_ERROR);
					}
					else
					{
						mData.setFileSize(String.valueOf(save.length()));
						mData.setTime(mCountTime-1);
						
						mCountTime = 0 ;

						if (mDataDAO == null) {
							recorderHandler.sendEmptyMessage(PCMRecorder.PCMRECORDER_RECORDING_START_ERROR);
						}
						else {
							long rc = mDataDAO.insert(mData);
							if (rc > 0) {
								DBData item = mDataDAO.findByName(mData.getFilePath());
								int num = mListeners.beginBroadcast();
								for(k=0;k<num;k++) {
									try {
										mListeners.getBroadcastItem(k).receiveStopSuccess(MEDIARECORDER_RECORDING_STOP_SUCCESS, item.getId());
									} catch (RemoteException e) {
										break;
									}
								}
								mListeners.finishBroadcast();
							}
							mData = null;
						}
					}
				}
			}
			else {
				super.dispatchMessage(msg);
			}
		}
	};



	/**
	 * Each tick queues the next one a second later, then broadcasts mCountTime and increments it,
	 * so the first report after a start is 0.
	 */
	private Handler mHandler = new Handler() {
		
		public void handleMessage(Message msg) {
			
			if (msg.what == COUNTUP_MESSAGE) {
				mHandler.sendEmptyMessageDelayed(COUNTUP_MESSAGE, 1000);
				mNumListeners=mListeners.beginBroadcast();
				for(k=0;k<mNumListeners;k++) {
					try {
						mListeners.getBroadcastItem(k).receiveCountupMessage(mCountTime);
					} catch (RemoteException e) {
						break;
					}
				}
				mListeners.finishBroadcast();

				mCountTime++ ;
			} else if (msg.what == COUNTUP_MESSAGE_3GPP) {
				
				// 3GPP ticks continue while mCountTime <= MAX_REC_TIME. With 43200 the loop
				// reports 0 through 43200, then stops the recorder at the tick where the count is
				// 43201, and no further tick is queued.
				if (mCountTime <= MAX_REC_TIME ) {
					mHandler.sendEmptyMessageDelayed(COUNTUP_MESSAGE_3GPP,1000);
					mNumListeners=mListeners.beginBroadcast();
					for(k=0;k<mNumListeners;k++) {
						try {
							mListeners.getBroadcastItem(k).receiveCountupMessage(mCountTime);
						} catch (RemoteException e) {
							break;
						}
					}
					mListeners.finishBroadcast();

					mCountTime++ ;
				}
				else {
					// maximum recording time reached
					stopMediaRecorder() ;
				}
			} else if (msg.what == SD_NOT_MOUNT ) {
				Toast.makeText(mContext, "SD-card has not been inserted.", Toast.LENGTH_SHORT).show();
			} else {
				super.dispatchMessage(msg);
			}
		}
	};
	
	/**
	 * Handles player events posted by the MediaPlayer listeners and by the playback methods,
	 * keeping isMediaPlayerPlaying and isMediaPlayerPausing in step with them.
	 */
	public Handler mMediaHandler = new Handler() {
		
		public void handleMessage(Message msg) {
			// Completion clears the item and the notification, then reads the duration to send
			// with the event. If getDuration throws, it posts ON_PREPARED after one second and
			// returns without telling listeners.
			if (msg.what == MEDIAPLAYER_COMPLETION) {
				isMediaPlayerPlaying = false;
				isMediaPlayerPausing = false ;
				
				mItem = null ;
				
				cancelMessageToStatusBar();

				int duration = 0 ;
				try {
					duration = mMediaPlayer.getDuration() ;
				}
				catch (IllegalStateException e) {
					mMediaHandler.sendEmptyMessageDelayed(MEDIAPLAYER_ON_PREPARED, 1000) ;
					return ;
				}
				int num = mListeners.beginBroadcast();
				for(k=0;k<num;k++) {
					try {
						mListeners.getBroadcastItem(k).receiveMediaPlayer(MEDIAPLAYER_COMPLETION,duration);
					} catch (RemoteException e) {
						break;
					}
				}
				mListeners.finishBroadcast();
			} else if (msg.what == MEDIAPLAYER_ON_PREPARED) {
				// Pending position ticks are cleared first. If a stop was requested during
				// preparation it reports a stop; otherwise it shows the playback notification,
				// broadcasts the duration, starts playback and begins the position loop.
				mMediaHandler.removeMessages(MEDIAPLAYER_ON_CHANGE);
				if (isStopMediaPlayer) {
					mMediaHandler.sendEmptyMessage(MEDIAPLAYER_ON_STOP);
				}
				else {
					showPlayMessageToStatusBar("Playback");

					int duration = 0;
					try {
						duration = mMediaPlayer.getDuration();
					} catch (IllegalStateException e) {
						mMediaHandler.sendEmptyMessage(MEDIAPLAYER_ERROR);
						return;
					}
					if (duration < 0)
						mMediaHandler.sendEmptyMessage(MEDIAPLAYER_ERROR);

					int num = mListeners.beginBroadcast();
					for (k = 0; k < num; k++) {
						try {
							mListeners.getBroadcastItem(k).receiveMediaPlayer(
									MEDIAPLAYER_ON_PREPARED, duration);
						} catch (RemoteException e) {
							break;
						}
					}
					mListeners.finishBroadcast();
					mMediaPlayer.start();
					mMediaHandler.sendEmptyMessage(MEDIAPLAYER_ON_CHANGE);

					isMediaPlayerPlaying = true;
					isMediaPlayerPausing = false;
				}
			} else if (msg.what == MEDIAPLAYER_ERROR) {
				// Clears the flags and the notification, tells listeners with a value of 0, and
				// stops the service.
				isMediaPlayerPlaying = false;
				isMediaPlayerPausing = false ;
				cancelMessageToStatusBar();
				int num = mListeners.beginBroadcast();
				for(k=0;k<num;k++) {
					try {
						mListeners.getBroadcastItem(k).receiveMediaPlayer(MEDIAPLAYER_ERROR,0);
					} catch (RemoteException e) {
						break;
					}
				}
				mListeners.finishBroadcast();
				stopSelf();
			} else if (msg.what == MEDIAPLAYER_ON_CHANGE) {
				// Position loop: while playing, it sends getCurrentPosition to each listener and
				// repeats every 1000 ms. Pausing ends the loop because no next message is queued,
				// and ON_START begins it again.
				if (mMediaPlayer == null)	{
					isMediaPlayerPlaying = false;
					isMediaPlayerPausing = false ;
				}
				else if (isMediaPlayerPlaying) {
					int num = mListeners.beginBroadcast();
					for (k = 0; k < num; k++) {
						int _time = 0;
						try {
							_time = mMediaPlayer.getCurrentPosition();
							mListeners.getBroadcastItem(k).receiveMediaPlayer(
									MEDIAPLAYER_ON_CHANGE, _time);
						} catch (IllegalStateException e) {
							break;
						} catch (RemoteException e) {
							break;
						}
					}
					mListeners.finishBroadcast();
					mMediaHandler.sendEmptyMessageDelayed(MEDIAPLAYER_ON_CHANGE,
							1000);
				}
			}
			else if (msg.what == MEDIAPLAYER_ON_START) {
				int num = mListeners.beginBroadcast();
				for(k=0;k<num;k++) {
					try {
						mListeners.getBroadcastItem(k).receiveMediaPlayer(MEDIAPLAYER_ON_START,0);
					} catch (RemoteException e) {
						break;
					}
				}
				mListeners.finishBroadcast();
				mMediaHandler.sendEmptyMessage(MEDIAPLAYER_ON_CHANGE);
				
			}
			else if (msg.what == MEDIAPLAYER_ON_PAUSE) {
				int num = mListeners.beginBroadcast();
				for(k=0;k<num;k++) {
					try {
						mListeners.getBroadcastItem(k).receiveMediaPlayer(MEDIAPLAYER_ON_PAUSE,0);
					} catch (RemoteException e) {
						break;
					}
				}
				mListeners.finishBroadcast();
			}
			else if (msg.what == MEDIAPLAYER_ON_PROGRESS) {
				// Debounced seek posted by onProgressChanged, using the latest mProgress.
				mMediaPlayer.seekTo(mProgress);
			}
			else if (msg.what == MEDIAPLAYER_ON_STOP) {
				// Clears the flags, the item and the notification, then tells listeners that
				// playback stopped.
				isMediaPlayerPlaying = false;
				isMediaPlayerPausing = false ;
				mItem = null;
				cancelMessageToStatusBar();

				int num = mListeners.beginBroadcast();
				for(k=0;k<num;k++) {
					try {
						mListeners.getBroadcastItem(k).receiveMediaPlayer(MEDIAPLAYER_ON_STOP,0);
					} catch (RemoteException e) {
						break;
					}
				}
				mListeners.finishBroadcast();
			}
		}
	};
	
	
	/**
	 * Cancels any current notification first, then posts an ongoing notification under id
	 * R.string.app_name whose tap opens MainTabActivity in a new task. The manager is kept in the
	 * field so cancelMessageToStatusBar can remove it.
	 */
	private void showMessageToStatusBar( String message )
    {
    	cancelMessageToStatusBar();
    	mNotificationManager =(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
    	Intent notificationIntent = new Intent(this,MainTabActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), 0);

        Notification notification = new Notification.Builder(this).setSmallIcon(R.drawable.icon_rec)
        		.setTicker(message).setWhen(System.currentTimeMillis()).setOngoing(true)
        		.setContentTitle(getResources().getString(R.string.app_name)).setContentText("Recording")
        		.setContentIntent(contentIntent).build();
        mNotificationManager.notify(R.string.app_name, notification);
    }
	
    /**
     * A null manager means nothing is shown, so a second cancel does nothing; setting the field to
     * null marks the notification as removed.
     */
    private void cancelMessageToStatusBar()
    {
    	if (mNotificationManager != null){
    		mNotificationManager.cancel(R.string.app_name);
        	mNotificationManager = null ;
    	}
    }

	/**
	 * Same as showMessageToStatusBar but with "Playback" as the content text. Because both use the
	 * same id, a playback notification replaces a recording one.
	 */
	private void showPlayMessageToStatusBar( String message )
	{
		cancelMessageToStatusBar();
		mNotificationManager =(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
	    Intent notificationIntent = new Intent(this,MainTabActivity.class);
	    PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
	            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), 0);

	    Notification notification = new Notification.Builder(this).setSmallIcon(R.drawable.icon_rec)
	    		.setTicker(message).setWhen(System.currentTimeMillis()).setOngoing(true)
	    		.setContentTitle(getResources().getString(R.string.app_name)).setContentText("Playback")
	    		.setContentIntent(contentIntent).build();
	    mNotificationManager.notify(R.string.app_name, notification);
	}

	
	
	/**
	 * Remote clients registered through addListener. RemoteCallbackList drops entries whose
	 * processes die.
	 */
	private RemoteCallbackList<IPCMRecorderServiceListener> mListeners = new RemoteCallbackList<IPCMRecorderServiceListener>();
	
	/**
	 * Binder entry points that clients use to drive recording and playback; each one reads or
	 * changes the shared fields above.
	 */
	private final IPCMRecorderService.Stub stub = new IPCMRecorderService.Stub(){
		@Override
		public void stop() throws RemoteException {
			// Stop goes to whichever path the last StartOrPause chose.
			if ( isFileFormat == FILE_FORMAT_WAVE ) {
				stopPCMRecorder() ;							
			}
			else {
				stopMediaRecorder();
			}
		}

		@Override
		public void addListener(IPCMRecorderServiceListener listener)
				throws RemoteException {
			mListeners.register(listener);
		}

		@Override
		public void removeListener(IPCMRecorderServiceListener listener)
				throws RemoteException {
			mListeners.unregister(listener);
		}

		// Maps both recorders onto PCMRecorder state codes. For 3GPP, no recorder means
		// UNINITIALIZED, isRecording gives RECORDING, and anything else gives STOP.
		@Override
		public int isState() throws RemoteException {
			int ret;
			if (isFileFormat == FILE_FORMAT_WAVE) {
				if (mPCMRecorder == null) {
					ret = PCMRecorder.PCMRECORDER_STATE_UNINITIALIZED;
				}
				else {
					ret = mPCMRecorder.isState();
				}
			}
			else if (mMediaRecorder == null) {
				ret = PCMRecorder.PCMRECORDER_STATE_UNINITIALIZED;
			}
			else if (isRecording) {
				ret = PCMRecorder.PCMRECORDER_STATE_RECORDING;
			}
			else {
				ret = PCMRecorder.PCMRECORDER_STATE_STOP;
			}
			return ret;
		}
		@Override
		public int isFileFormat() throws RemoteException {
		return isFileFormat;
		}
		// A single control: it stops playback first, then pauses or resumes an active or paused
		// WAVE recording. Otherwise it checks that external storage is mounted, reloads the
		// preferences and starts a new recording in the chosen format. If storage is not mounted
		// it releases any PCMRecorder and only shows a toast.
		@Override
		public void StartOrPause() throws RemoteException {

			if (isMediaPlayerPlaying || isMediaPlayerPausing) {
				stopMediaPlayer() ;
			}

			if (mPCMRecorder != null && isFileFormat != FILE_FORMAT_3GPP){
				if (mPCMRecorder.isState() == PCMRecorder.PCMRECORDER_STATE_RECORDING) {
					pausePCMRecorder() ;
					return ;
				}
				else if (mPCMRecorder.isState() == PCMRecorder.PCMRECORDER_STATE_PAUSING) {
					restartPCMRecorder() ;
					return ;
				}
			}

			if ( !Environment.getExternalStorageState().equals( Environment.MEDIA_MOUNTED ) ) {
				mHandler.sendEmptyMessage(SD_NOT_MOUNT);
				if (mPCMRecorder != null) {
					mPCMRecorder.release();
					mPCMRecorder = null ;
				}
				return ;
			}
			
			/* Preferences */
            if (mPref != null)
            	mPref = null;
            mPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        
            // The defaults are ".wav" and 16000 Hz. Integer.valueOf throws NumberFormatException
            // for a non-numeric rate, and a format other than ".wav" or ".3gp" starts nothing.
            String format = mPref.getString(KEY_FILE_FORMAT, ".wav");
            String s = mPref.getString(KEY_SAMPLING_RATE, String.valueOf(16000));
        	int rate = Integer.valueOf(s);

        	if (format.equals(".wav")) {
        		isFileFormat = FILE_FORMAT_WAVE ;
        		startPCMRecorder(rate) ;
        	}
        	else if (format.equals(".3gp")) {
        		isFileFormat = FILE_FORMAT_3GPP ;
        		startMediaRecorder() ;
        	}
		}

		// Limit in seconds from the last prepare.
		@Override
		public int isMAX() throws RemoteException {
			return MAX_REC_TIME ;
		}

		// Returns 0 unless a loaded file is playing or paused.
		@Override
		public int getMediaPlayerDuration() throws RemoteException {
			int duration = 0 ;
			if (mMediaPlayer == null || !(isMediaPlayerPlaying || isMediaPlayerPausing)) duration = 0 ;
			else duration = mMediaPlayer.getDuration() ;
			return duration ;
		}

		@Override
		public void releaseMediaPlayer() throws RemoteException {
		}

		// The same id as the current item toggles pause and resume. A different id loads that row,
		// and with no current item the row is looked up and started.
		@Override
		public void startPlayback(int id) throws RemoteException {
			if (mItem != null)	{
				if (id != mItem.getId()) {
					mItem = mDataDAO.findById(id);
					startMediaPlayerPlaybackOfNewItem() ;
				}
				else {
					startMediaPlayerPlayback() ;	
				}
			}
			else {
				mItem = mDataDAO.findById(id);
				startMediaPlayerPlayback() ;
			}
		}		
		
		@Override
		public void stopPlayer() throws RemoteException {
			stopMediaPlayer() ;
		}

		// Stores the seek target and, while a file is loaded, replaces any pending seek with one
		// 60 ms later, so rapid slider moves end in a single seekTo with the last value.
		@Override
		public void onProgressChanged(int progress) throws RemoteException {
			mProgress = progress ;

			if (mMediaPlayer != null && (isMediaPlayerPlaying || isMediaPlayerPausing)) {
				mMediaHandler.removeMessages(MEDIAPLAYER_ON_PROGRESS);
				mMediaHandler.sendEmptyMessageDelayed(MEDIAPLAYER_ON_PROGRESS, 60);
			}
		}

		// After a stop the player object remains, so the status becomes NOSTAT rather than NOINIT.
		@Override
		public int isMediaPlayerStatus() throws RemoteException {
			if (mMediaPlayer == null) return MEDIAPLAYER_STATUS_NOINIT ;
			else 	if (isMediaPlayerPlaying)	return MEDIAPLAYER_STATUS_PLAYING ;
			else if (isMediaPlayerPausing)	return MEDIAPLAYER_STATUS_PAUSING ;
			
			return MEDIAPLAYER_STATUS_NOSTAT ;
			
		}

		// Returns -1 when no item is selected.
		@Override
		public int getMediaPlayerId() throws RemoteException {
			int id = -1;
			if (mItem != null) id = mItem.getId();
			return id;
		}

		// Returns 0 when nothing is loaded or the player throws.
		@Override
		public int getMediaPlayerCurrentPosition() throws RemoteException {
			int _time = 0;
			if (mMediaPlayer != null && (isMediaPlayerPlaying || isMediaPlayerPausing)) {
				try {
					_time = mMediaPlayer.getCurrentPosition();
				}
				catch (IllegalStateException e) {
				}
			}
			
			return _time;
		}
	};
	
	/**
	 * Every bind receives the same stub.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return stub;
	}

	public void onStart(Intent intent, int startId) {
		
	}

	/**
	 * START_STICKY asks the system to recreate the service after it is killed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	/**
	 * Closes the database and drops the battery receiver, the phone listener, the notification,
	 * the ticks and the wake lock, then releases any recorder or player still held.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		if (mDataDAO != null)
			mDataDAO.closeDB();
		if (mDBHelper != null)
			mDBHelper.close();

		try {
			unregisterReceiver(mBroadcastReceiver);
		} catch (IllegalArgumentException e) {
		}
		
		mTelManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
		mTelManager = null ;
		cancelMessageToStatusBar();
		mHandler.removeMessages(COUNTUP_MESSAGE);
		mHandler.removeMessages(COUNTUP_MESSAGE_3GPP);
		isRecording = false;
		if (mWakeLock != null){
			mWakeLock.release();
			mWakeLock = null ;
		}
		if (mPCMRecorder != null) mPCMRecorder.release();
		if (mMediaRecorder != null) mMediaRecorder.release();
		if (mMediaPlayer != null) mMediaPlayer.release();
	}

	/**
	 * Registers for call-state changes and opens the writable database used to store recordings.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		
		mTelManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		mTelManager.listen(mPhoneStateListener,PhoneStateListener.LISTEN_CALL_STATE);
		mContext = this ;

		mDBHelper = new DBHelper(mContext);
		mDataDAO = new DBDataDAO(mDBHelper.getWritableDatabase());
	}

	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
	}

	/**
	 * Returning true makes later binds go through onRebind.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		super.onUnbind(intent);
		return true;
	}

	/**
	 * A ringing or off-hook call pauses an active WAVE recording (once, through isRinging) or
	 * stops a 3GPP one, and stops any playback. Going idle resumes only a recording that the call
	 * paused.
	 */
	public PhoneStateListener mPhoneStateListener = new PhoneStateListener(){
			@Override
			public void onCallStateChanged(int state, String incomingNumber)
			{

				switch(state)
				{
				case TelephonyManager.CALL_STATE_IDLE:
					if (isRinging) {
						isRinging = false;
						restartPCMRecorder() ;
					}
					break;
				case TelephonyManager.CALL_STATE_RINGING:
					if (isFileFormat == FILE_FORMAT_WAVE) {
						if (!isRinging && mPCMRecorder != null && mPCMRecorder.isState() == PCMRecorder.PCMRECORDER_STATE_RECORDING) {
							isRinging = true;
							pausePCMRecorder() ;
						}
					}
					else {
						// stopMediaRecorder returns at once when nothing is recording, so no check
						// is needed here.
						stopMediaRecorder();
					}
					if (isMediaPlayerPlaying || isMediaPlayerPausing) {
						stopMediaPlayer() ;
					}
					break;
				case TelephonyManager.CALL_STATE_OFFHOOK:
					if (isFileFormat == FILE_FORMAT_WAVE) {
						if (!isRinging && mPCMRecorder != null && mPCMRecorder.isState() == PCMRecorder.PCMRECORDER_STATE_RECORDING) {
							isRinging = true;
							pausePCMRecorder() ;
						}
					}
					else {
						stopMediaRecorder();
					}
					if (isMediaPlayerPlaying || isMediaPlayerPausing) {
						stopMediaPlayer() ;
					}
					break;
				}
				super.onCallStateChanged(state, incomingNumber);
			}
		};

	/**
	 * Registered only while recording. When the device is not charging and the level is below 6,
	 * it stops the active recording with a toast; missing extras read as 0, so an absent level
	 * counts as low.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
		    if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {

		        // stop recording when the battery is low and not charging
		      int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
              int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL,	0);
                
              if (status != BatteryManager.BATTERY_STATUS_CHARGING && level < 6) {
            		if (isFileFormat == FILE_FORMAT_WAVE) {
                    	if (mPCMRecorder!=null)
                          	if (mPCMRecorder.isState() > PCMRecorder.PCMRECORDER_STATE_STOP) {
                          		Toast.makeText(mContext, "Warning low battery:"+level+" %"+"\nStop recording", Toast.LENGTH_LONG).show();
                              	stopPCMRecorder() ;                          		
                          	}
                    }
                    else {
                    	if (mMediaRecorder!=null)
                        	if (isRecording) {
                        		Toast.makeText(mContext, "Stop recording", Toast.LENGTH_LONG).show();
                        		stopMediaRecorder() ;                        		
                        	}
                    }
              }
		    }
		}
	};	

}
