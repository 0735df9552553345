/*
 * Drives the recording screen by binding to a recorder service and turning its callbacks into
 * screen updates. Button presses go to the service as StartOrPause or stop calls. The service
 * answers with message codes through a listener, which posts them to recorderHandler or
 * handleCountup so views change only on the main thread. Free storage, the chosen file format and
 * a bytes-per-second rate give the maximum and remaining recording times. After a recording stops,
 * a dialog can rename the file and update its database row.
 */
package com.cyravo.waverec16.lite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.admob.android.ads.AdListener;
import com.admob.android.ads.AdView;
import com.admob.android.ads.InterstitialAd;
import com.admob.android.ads.InterstitialAdListener;

import java.io.File;
import java.text.NumberFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Most behaviour comes from service callbacks and the lifecycle methods; the ad listener methods
 * are callbacks for the ad views.
 */
public class RecorderActivity extends Activity implements AdListener,InterstitialAdListener{
    
	/*
	 * ========================
	 * 
	 * 定数
	 * 
	 * ========================
	 */	
	public static final String SD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();			// SD カード・パス
	/**
	 * Compared against the value the service reports from isFileFormat when the activity connects.
	 */
	public static final int FILE_FORMAT_WAVE = 1;					// ファイル形式チェックフラグ：WAVE
	public static final int FILE_FORMAT_3GPP = 2;					// ファイル形式チェックフラグ：3GPP
	/**
	 * At the 3GPP rate of 1525 bytes per second this cap gives 65880000 / 1525 = 43200 s, shown as
	 * "12:00:00".
	 */
	public static final int MAX_3GPP_REC = 65880000;				// 3GPP 最大録音サイズ
	/**
	 * At the WAVE rate of 32000 bytes per second this cap gives 67108 s, shown as "18:38:28",
	 * unless free storage is smaller.
	 */
	public static final int MAX_WAVE_REC = Integer.MAX_VALUE;		// WAVE 最大録音サイズ
	private static final int CALLBACK_MESSAGE = 0;					// コールバックメッセージ：録音時間カウント・アップ
	/**
	 * Codes 3, 4, 5, 10 and 11 arrive from the service through receiveMessage or
	 * receiveStopSuccess and are matched in recorderHandler.
	 */
	private static final int PCMRECORDER_RECORDING_START_SUCCESS = 3;	// WAVE 録音開始成功
	private static final int PCMRECORDER_RECORDING_PAUSE_SUCCESS = 4;	// WAVE 一時停止成功
	private static final int PCMRECORDER_RECORDING_STOP_SUCCESS = 5;	// WAVE 録音停止成功
	private static final int MEDIARECORDER_RECORDING_START_SUCCESS = 10;// 3GPP 録音開始成功
	private static final int MEDIARECORDER_RECORDING_STOP_SUCCESS = 11;	// 3GPP 録音終了成功
	/**
	 * The two pause codes are never sent by the service; recorderHandler posts them to itself to
	 * blink the elapsed time.
	 */
	private static final int PAUSED_MESSAGE_1 = 100;
	private static final int PAUSED_MESSAGE_2 = 101;
			
	/**
	 * Each preference value is stored as a string, so numbers are parsed with Integer.valueOf.
	 */
	private static final String KEY_SAMPLING_RATE = "key_sampling_rate";	// キー：サンプリング周波数
	private static final String KEY_FILE_FORMAT = "key_file_format";		// キー：ファイル形式
	private static final String KEY_EDIT_TITLE = "key_edit_title";				// キー：録音後に自動でタイトル編集ウィンドを開く
	
	/*
	 * ========================
	 * 
	 * 録音ボタン
	 * - 録音/一時停止ボタン
	 * - 停止ボタン
	 * 
	 * ========================
	 */	
	ImageButton mImageButtonRecStart;								// 録音/一時停止ボタン
	ImageButton mImageButtonRecStop;								// 停止ボタン
	
	/*
	 * ========================
	 * 
	 * UI
	 * - 経過時間
	 * - サンプリング周波数
	 * - ファイル形式
	 * - サンプル量子化ビット数
	 * - 録音チャンネル数
	 * - 量子化ビット数（ラベル）
	 * - 残り録音可能時間
	 * - プログレスバーの経過時間・最大録音可能時間
	 * - プログレスバー
	 * 
	 * ========================
	 */			
	public long MAX_SD_LENGTH = 0;									// SD 残容量
	/**
	 * Measured in bytes, and lowered to the free storage size when that is smaller.
	 */
	public long MAX_RECORDING_LENGTH = 0;							// 最大録音可能サイズ
	/**
	 * Bytes written per second of audio; byte sizes are divided by it to get seconds, and onResume
	 * resets it for the chosen format.
	 */
	public int BPS = 32000;											// BPS
	TextView mTextCountTime;										// 経過時間
	TextView mTextSamplingRate;										// サンプリング周波数
	TextView mTextFileFormat;										// ファイル形式
	TextView mTextQntSize; 											// 量子化ビット数
	TextView mTextChannel;											// 録音チャンネル数
	TextView mTextQntSizeLabel;										// 量子化ビット数を表す文字列（ラベル）
	TextView mTextSD;  												// 残り録音可能時間
	TextView mTextRecStart;											// 経過時間（プログレスバー）
	TextView mTextRecEnd;											// 最大録音可能時間（プログレスバー）
	LinearLayout mLayoutRecTime;									// 録音時間の背景レイアウト
	ProgressBar progBar;											// プログレスバー
	
	/*
	 * ========================
	 * 
	 * アプリ共通クラス
	 * - コンテキスト
	 * - ボタンサイズ
	 * - 画面スケール比
	 * 
	 * ========================
	 */			
	int mBtnSize;													// 100dp
	float mScale;													// 画面スケール比
	Context mContext;
	
	/*
	 * ========================
	 * 
	 * 録音関連
	 * - SharedPreferences
	 * - DB Helper
	 * - DB DAO
	 * - レコーダ・サービス
	 * 
	 * ========================
	 */		
	SharedPreferences mPref = null;
	DBHelper mDBHelper = null;
	DBDataDAO mDataDAO = null;
	private IPCMRecorderService mRecorder = null;				// (PCM)レコーダ
	private boolean isBound = false;							// bind()からunbind()まで
	private boolean isRecording = false;						// 録音中or一時停止中
	private boolean isPausing = false;							// 一時停止ハンドラカウント用
	/**
	 * Mirrors the service state: 1 and 2 mean a recording is held, and any other value means none.
	 */
	private int isState = PCMRecorder.PCMRECORDER_STATE_UNINITIALIZED;	// 録音状態
	public int isFileFormat = FILE_FORMAT_WAVE;				// ファイル形式
	
	/*
	 * ========================
	 * 
	 * 経過時間
	 * - 秒
	 * - 分
	 * - 時
	 * - 文字列
	 * 
	 * ========================
	 */		
	int mSeconds = 0;
	int mMinutes = 0;
	int mHours = 0;
	/**
	 * Elapsed seconds written by the listener on a binder thread and read later by handleCountup.
	 */
	int mTimeOfRecording = 0;
	/**
	 * Last formatted elapsed time, kept so the pause blink can restore it after blanking the text.
	 */
	String mTextTimeOfRecording = "00:00:00";
	
	/*
	 * ========================
	 * 
	 * ダイアログ
	 * - View
	 * - DialogInterface
	 * 
	 * ========================
	 */		
	AlertDialog mCloseDialog = null;  				// "Exit Now"
	private Dialog mDialog = null;					// タイトル編集
	/**
	 * Starts true, so button clicks are ignored until onServiceConnected or a success message
	 * clears it.
	 */
	public boolean isLocked = true;					// リスナーロック用フラグ
	
	private LinearLayout mRootLayout;//AdMob用レイアウト
	
	private InterstitialAd mInterstitialAd;
	
	/*
	 * ========================
	 * 
	 * サービス・リスナー
	 * 
	 * ========================
	 */		
	// 録音ハンドラ
	public Handler recorderHandler = new Handler() {
		// Created as a field of the activity, so this handler runs its messages on the main thread
		// even when they are posted from binder threads.
		public void dispatchMessage(Message msg) {							
			// -3 is posted here when a remote call fails, and may also come from the service.
			if(msg.what == PCMRecorder.PCMRECORDER_RECORDING_START_ERROR) {// エラー終了
				isRecording = false;
				isPausing = false;
				
				showErrorDialog();
				

			}else if(msg.what == PCMRecorder.SD_ERROR) {// 録音状態のリセット
				isRecording = false;
				isPausing = false;
				
				mImageButtonRecStart.setBackgroundResource(R.drawable.btn_rec_selector);// 「●」ボタンに変更
				mImageButtonRecStart.setEnabled(true);
				mImageButtonRecStart.invalidate();
				isLocked = false;

			} else if (msg.what == PCMRECORDER_RECORDING_START_SUCCESS) {	// WAVE 録音開始				
				int max = 0;		
				// If the remote call fails, max stays 0 and the progress bar has no range.
				try { max = mRecorder.isMAX(); } catch (RemoteException e) { e.printStackTrace(); }				
				progBar.setMax(max);				
				isRecording = true; 
				isPausing = false;
							
				// 録音ボタン・UI
				mImageButtonRecStart.setBackgroundResource(R.drawable.btn_pause_selector);	// 「∥」ボタンに変更
				mImageButtonRecStart.setEnabled(true);
				mImageButtonRecStart.invalidate();
				mImageButtonRecStop.setEnabled(true);
				mImageButtonRecStop.invalidate();
				mLayoutRecTime.setBackgroundResource(R.drawable.bg_rec_time);
				isLocked = false;
				
			} else if (msg.what == PCMRECORDER_RECORDING_PAUSE_SUCCESS) {	// WAVE 一時停止
				isPausing = true;
				mImageButtonRecStart.setBackgroundResource(R.drawable.btn_rec_selector);
				mImageButtonRecStart.setEnabled(true);
				mImageButtonRecStart.invalidate();
				mImageButtonRecStop.setEnabled(true);
				mImageButtonRecStop.invalidate();

				isLocked = false;
				
				// Starts the pause blink loop, which runs while isPausing stays true.
				recorderHandler.sendEmptyMessage(PAUSED_MESSAGE_1);
								
			} else if (msg.what == PCMRECORDER_RECORDING_STOP_SUCCESS) {	// WAVE 録音終了
				// The end label is recomputed from the WAVE limit and current free space, because
				// the finished file has used some of that space.
				setMaxRecLength(MAX_WAVE_REC);	
				setSDRecLength();//メモリ残量再計算															
				progBar.setProgress(0);				
				isRecording = false;
				isPausing = false;
									
				// 録音ボタン・UI
				mImageButtonRecStart.setBackgroundResource(R.drawable.btn_rec_selector);
				mImageButtonRecStart.setEnabled(true);
				mImageButtonRecStart.invalidate();
				mImageButtonRecStop.setEnabled(false);
				mImageButtonRecStop.invalidate();
				mLayoutRecTime.setBackgroundResource(R.drawable.bg_rec_time_enable);
				isLocked = false;
				
				mTextCountTime.setText("00:00:00");
				mTextRecStart.setText("00:00:00");
								
				// The default "1" means the title dialog opens unless the preference holds another
				// value.
				if (PreferenceManager.getDefaultSharedPreferences(mContext).getString(KEY_EDIT_TITLE, "1").equals("1")) {// 録音後にタイトル編集ウィンドを開く
					// arg1 holds the database row id that receiveStopSuccess put into the message.
					showTitleDialog(msg.arg1);		// Arg1はtableのID 録音タイトル編集ダイアログ				
				}
				
			} else if (msg.what == MEDIARECORDER_RECORDING_START_SUCCESS) {	// 3GPP 録音開始
				int max = 0;		
				try { max = mRecorder.isMAX(); } catch (RemoteException e) { e.printStackTrace(); }				
				progBar.setMax(max);				
				isRecording = true;
							
				// 録音ボタン・UI
				mImageButtonRecStop.setEnabled(true);
				mImageButtonRecStop.invalidate();		
				mLayoutRecTime.setBackgroundResource(R.drawable.bg_rec_time);
				isLocked = false;
				
			} else if (msg.what == MEDIARECORDER_RECORDING_STOP_SUCCESS) {		// 3GPP 録音終了
				setMaxRecLength(MAX_3GPP_REC);	
				setSDRecLength();//メモリ残量再計算	
				isRecording = false;			
				progBar.setProgress(0);
									
				// 録音ボタン・UI
				mImageButtonRecStart.setEnabled(true);
			    mImageButtonRecStart.invalidate();
			    mImageButtonRecStop.setEnabled(false);
			    mImageButtonRecStop.invalidate();
			    mLayoutRecTime.setBackgroundResource(R.drawable.bg_rec_time_enable);
				isLocked = false;
			
				mTextCountTime.setText("00:00:00");
			    mTextRecStart.setText("00:00:00");
			    			    
			    if (PreferenceManager.getDefaultSharedPreferences(mContext).getString(KEY_EDIT_TITLE, "1").equals("1")) {// 録音後にタイトル編集ウィンドを開く
					showTitleDialog(msg.arg1);		// Arg1はtableのID 録音タイトル編集ダイアログ				
			    }
				
			} else if (msg.what == PAUSED_MESSAGE_1) {
				if (isPausing) {
					mTextCountTime.setText("");
					recorderHandler.sendEmptyMessageDelayed(PAUSED_MESSAGE_2, 300);
				}
				
			} else if (msg.what == PAUSED_MESSAGE_2) {
				if (isPausing) {
					mTextCountTime.setText(mTextTimeOfRecording);
					recorderHandler.sendEmptyMessageDelayed(PAUSED_MESSAGE_1, 700);
				}
				
			} else {
				super.dispatchMessage(msg);
			}
		};
	};
	// 録音ボタン・クリック・リスナ ▶・〓・■
	View.OnClickListener  clickButtonRecStart = new View.OnClickListener () {
		@Override
		public void onClick(View v) {	
		    if (mRecorder == null) return;
		    try {// 再生中なら再生を停止
		    	// Playback is stopped before the lock check, so this happens even when the click
		    	// is then ignored.
		    	if (mRecorder.isMediaPlayerStatus() == RecorderService.MEDIAPLAYER_STATUS_PLAYING) {
		    		mRecorder.stopPlayer();
				}
			} catch (RemoteException e1) {
				e1.printStackTrace();
			}
		   

			// Set before the remote call; it is cleared only by a success or reset message, so
			// repeated taps cannot queue a second command.
			if (isLocked) return;
			isLocked = true;

			// ボタンロック			
			mImageButtonRecStart.setEnabled(false);
			mImageButtonRecStop.setEnabled(false);	
			mImageButtonRecStart.invalidate();
			mImageButtonRecStop.invalidate();	

			// Removing both pending pause messages ends the blink loop before the state changes.
			if (isPausing) {// レジューム時に一時停止カウントのハンドラを削除
				isPausing = true;
				recorderHandler.removeMessages(PAUSED_MESSAGE_2);
				recorderHandler.removeMessages(PAUSED_MESSAGE_1);				
			}
			
			// StartOrPause runs off the main thread; its result comes back later as a message
			// code, and only a RemoteException is reported here as -3.
			Thread thread = new Thread() {
				@Override
				public void run()  { 
					try {
						mRecorder.StartOrPause();
						
					} catch (RemoteException e) {
						recorderHandler.sendEmptyMessage(PCMRecorder.PCMRECORDER_RECORDING_START_ERROR);
					}
				}
			};			
			thread.start(); 			
		}
	};
	// 停止ボタン・クリック・リスナ ▶・〓・■
	View.OnClickListener  clickButtonRecStop = new View.OnClickListener () {
		@Override
		public void onClick(View v) {
			if (mRecorder == null || isLocked) return;
			isLocked = true;	
			
			// ボタンロック
			mImageButtonRecStart.setEnabled(false);
			mImageButtonRecStart.invalidate();		
			mImageButtonRecStop.setEnabled(false);
			mImageButtonRecStop.invalidate();

			if (isPausing) {// レジューム時に一時停止カウントのハンドラを削除
				isPausing = true;
				recorderHandler.removeMessages(PAUSED_MESSAGE_2);
				recorderHandler.removeMessages(PAUSED_MESSAGE_1);				
			}
			
			try {
				// Unlike start, stop is called on the main thread; the row id of the saved file
				// comes back through receiveStopSuccess.
				mRecorder.stop(); 
			} catch (RemoteException e1) {
				recorderHandler.sendEmptyMessage(PCMRecorder.PCMRECORDER_RECORDING_START_ERROR);
			}					
		}
	};

	/*
	 * ========================
	 * 
	 * 内部インナークラス
	 * 
	 * ========================
	 */		
	// 録音時間カウント（表示用）
	private Handler handleCountup = new Handler() {
		// Turns the elapsed-second count into the progress value and the hh:mm:ss labels. For
		// example, 3725 gives 62 minutes and 5 seconds, then 1 hour and 2 minutes, shown as
		// "01:02:05".
		public void dispatchMessage(Message msg) {
			if (msg.what == CALLBACK_MESSAGE) {	
				progBar.setProgress(mTimeOfRecording);
				// プログレスバー・テキスト
				
				mSeconds = mTimeOfRecording;
				mMinutes = mSeconds / 60;
				mHours = mMinutes / 60;
				mSeconds = mSeconds % 60;
				mMinutes = mMinutes % 60;
				
				mTextTimeOfRecording = String.format("%02d:%02d:%02d", mHours, mMinutes, mSeconds);
				mTextCountTime.setText(mTextTimeOfRecording);
				mTextRecStart.setText(mTextTimeOfRecording);
			
			} else {
				super.dispatchMessage(msg);
			}
		};
	};
	/**
	 * Every callback here runs on a binder thread, so each one only stores values or posts to a
	 * handler instead of touching views.
	 */
	private IPCMRecorderServiceListener mRecorderListener = new IPCMRecorderServiceListener.Stub() {

		@Override
		public void receiveMediaPlayer(int which, int arg1)
		throws RemoteException {
		}
		
		@Override
		public void receiveCountupMessage(int count) throws RemoteException {
			// The count is stored before the message is posted, so the handler reads the value
			// that caused the message.
			mTimeOfRecording = count;
			handleCountup.sendEmptyMessage(CALLBACK_MESSAGE);	
		}

		@Override
		public void receiveMessage(int msg) throws RemoteException {
			recorderHandler.sendEmptyMessage(msg);						
		}

		@Override
		public void receiveStopSuccess(int msg, int id) throws RemoteException {
			// A fresh Message carries the code in what and the saved row id in arg1 for
			// showTitleDialog.
			Message mess = new Message();
			mess.what = msg;
			mess.arg1 = id;
			recorderHandler.sendMessage(mess);
		}
	};
	
	// サービス接続リスナ
	private ServiceConnection mConn = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder binder) {
			// Only the first connection attaches the listener; unbind resets mRecorder to null so
			// a later bind attaches again.
			if (mRecorder == null) {	
				mRecorder = IPCMRecorderService.Stub.asInterface(binder);				
				try {
					mRecorder.addListener(mRecorderListener);

					// State and format are read at once so the buttons match a recording that was
					// still held while the screen was away.
					isState = mRecorder.isState();
					isFileFormat = mRecorder.isFileFormat();	
					
					if (isState == PCMRecorder.PCMRECORDER_STATE_RECORDING) {// 録音保持状態：１
						mImageButtonRecStop.setEnabled(true);
						isRecording = true;
						
						int max = mRecorder.isMAX();
						progBar.setMax(max);
						// max is in seconds. For example, 4000 gives 66 minutes, so hours = 1,
						// minutes = 6 and seconds = 40, shown as "01:06:40".
						int max2 = max;// R.id.text_rec_end
						max2 = max2 / 60;
						int hours, minutes, seconds;	
						hours = max2 / 60;
						seconds = max % 60;
						minutes = max2 % 60;
						
						mTextRecEnd.setText(String.format("%02d:%02d:%02d", hours, minutes, seconds));
						
						// Only WAVE shows the pause icon and re-enables the start button; for 3GPP
						// only stop stays available.
						if (isFileFormat == FILE_FORMAT_WAVE) {
							mImageButtonRecStart.setBackgroundResource(R.drawable.btn_pause_selector);
							mImageButtonRecStart.setEnabled(true);	
						}
						mLayoutRecTime.setBackgroundResource(R.drawable.bg_rec_time);

					} else if (isState == PCMRecorder.PCMRECORDER_STATE_PAUSING) {// 録音保持状態：２
						isRecording = true;
										
						int max = mRecorder.isMAX();
						progBar.setMax(max);
						int max2 = max;// R.id.text_rec_end
						max2 = max2 / 60;
						int hours, minutes, seconds;	
						hours = max2 / 60;
						seconds = max % 60;
						minutes = max2 % 60;
						
						mTextRecEnd.setText(String.format("%02d:%02d:%02d", hours, minutes, seconds));
						mLayoutRecTime.setBackgroundResource(R.drawable.bg_rec_time);

						// In state 2 the start button shows the record icon and the stop button is
						// left as it was.
						mImageButtonRecStart.setBackgroundResource(R.drawable.btn_rec_selector);
						mImageButtonRecStart.setEnabled(true);
					
					} else {// 録音保持状態：ゼロ・・・⇒無保持
						mImageButtonRecStart.setBackgroundResource(R.drawable.btn_rec_selector);	// 「●」ボタンに変更
						mImageButtonRecStart.setEnabled(true);
					}
					// Unlocks clicks only when every remote call above succeeded; a failure posts
					// -3 instead.
					isLocked = false;
										
				} catch (RemoteException e) {
					recorderHandler.sendEmptyMessage(PCMRecorder.PCMRECORDER_RECORDING_START_ERROR);
				}

			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Only drops the reference; the listener is not removed because the binder is already
			// gone.
			if (mRecorder != null) {
				mRecorder = null;
			}
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
				
		setContentView(R.layout.activity_recorder);

		mRootLayout = (LinearLayout) findViewById(R.id.root_recorder_layout);//レイアウト取得
		
		// アプリ共通クラス・レコーダDB
		mContext = getApplicationContext();
		mDBHelper = new DBHelper(this);			
		// One writable database handle is shared by the DAO until onDestroy closes it.
		mDataDAO = new DBDataDAO(mDBHelper.getWritableDatabase());
		mPref = PreferenceManager.getDefaultSharedPreferences(this);
		mScale = getResources().getDisplayMetrics().density;			
		// Converts 100 dp to pixels. For example, a density of 1.5 gives 150.
		mBtnSize = (int) (100 * mScale);		// 100dp
		
		mImageButtonRecStart = (ImageButton) findViewById(R.id.button_rec_start);
		mImageButtonRecStart.setOnClickListener(clickButtonRecStart);
		mImageButtonRecStop = (ImageButton) findViewById(R.id.button_rec_stop);
		mImageButtonRecStop.setOnClickListener(clickButtonRecStop);
				
		mTextCountTime = (TextView) findViewById(R.id.text_count_time);		// 経過時間
		mTextSamplingRate = (TextView) findViewById(R.id.text_sampling_rate);// サンプリング周波数
		mTextFileFormat = (TextView) findViewById(R.id.text_file_format);	// ファイル形式
		mTextQntSize = (TextView) findViewById(R.id.text_qnt_size); 			// 量子化ビット数（ファイル形式依存）
		mTextChannel = (TextView) findViewById(R.id.text_channel);			// 録音チャンネル数
		mTextQntSizeLabel = (TextView) findViewById(R.id.text_qnt_size_label);// 「量子化ビット数」（文字列）
		mTextSD = (TextView) findViewById(R.id.text_sd);  					// 残り時間（可能録音時間）
		mTextRecStart = (TextView) findViewById(R.id.text_rec_start);		// 経過時間（プログレスバー）
		mTextRecEnd = (TextView) findViewById(R.id.text_rec_end);			// 最大録音可能時間（プログレスバー）
		mLayoutRecTime = (LinearLayout) findViewById(R.id.layout_bg_rec_time);	
		progBar = (ProgressBar) findViewById(R.id.progress_rec_time);//録音カウント/プログレスバー

		// Both buttons start disabled, and so does isLocked, until the service connection restores
		// the real state.
		progBar.setMax(0);		// 「録音カウント／プログレスバー」の初期値⇒0秒⇒0%
		mImageButtonRecStart.setEnabled(false);
		mImageButtonRecStop.setEnabled(false);	
		mTextCountTime.setText("00:00:00");
		mTextRecStart.setText("00:00:00");
		
		/* AdMob 広告表示 */
		AdView adView = new AdView(this);
		//広告を取得
		adView.setVisibility(View.VISIBLE);
		adView.setAdListener(this);
		adView.requestFreshAd();
		//レイアウトの指定と追加
		adView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
		mRootLayout.addView(adView);
	}


	@Override
	protected void onStart() {
		super.onStart();
		
		// サービスへ接続
		bind();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		NumberFormat numFormat = NumberFormat.getNumberInstance();		
		
		// プリファレンス設定読込
		if (mPref != null) {
			mPref = null;
		}
		// Preferences are read again on each resume so changes made on another screen show up
		// here.
		mPref = PreferenceManager.getDefaultSharedPreferences(this);
		String value = mPref.getString(KEY_FILE_FORMAT, "WAVE");		
	    
		// SD 残容量の取得
    	StatFs statFs = new StatFs(SD_PATH);
        // The long cast keeps the product from overflowing int. For example, 1,000,000 blocks of
        // 4096 bytes is about 4.1 GB, and 2048 bytes are held back from that total.
        MAX_SD_LENGTH = ((long)statFs.getFreeBlocks() * statFs.getBlockSize()) - 2048L;
        
		// Only a stored value of ".wav" selects the WAVE settings; every other value takes the
		// 3GPP branch.
		if (value.equals(".wav")) {// WAVE			
			mTextFileFormat.setText("WAVE"); 
			mTextFileFormat.setTextColor(Color.rgb(163, 211 ,255));
			mTextQntSizeLabel.setText("Quantization bits:");		// 量子化ビット数文字列
			mTextQntSize.setText("16 bits"); 
			mTextChannel.setText("Mono");						// 録音チャンネル数
			int sampling_rate = Integer.valueOf(mPref.getString(KEY_SAMPLING_RATE, "16000"));// 16000Hz;
			// 16-bit mono audio uses two bytes per sample, so 16000 Hz gives 32000 bytes per
			// second.
			BPS = sampling_rate * 2;
			mTextSamplingRate.setText(numFormat.format(sampling_rate) + " Hz");// サンプリング周波数はコンマ表記で
			MAX_RECORDING_LENGTH = MAX_WAVE_REC;
						
		} else {// 3GPP
			mTextFileFormat.setText("3GPP");
			mTextFileFormat.setTextColor(Color.rgb(163, 255, 211));
			mTextQntSizeLabel.setText("");	// 量子化ビット数文字列
			mTextQntSize.setText("");		// 量子化ビット数
			mTextChannel.setText("Mono");						// 録音チャンネル数
			mTextSamplingRate.setText("8,000 Hz");
			BPS = 1525;
			MAX_RECORDING_LENGTH = MAX_3GPP_REC;
		}
		
		// 最大録音可能時間はBPS、MAX_SD_LENGTH、MAX_RECORDING_LENGTHより計算
		if (MAX_SD_LENGTH < MAX_RECORDING_LENGTH) {
			MAX_RECORDING_LENGTH = MAX_SD_LENGTH;
		}					
		// max is in seconds. For 1,000,000,000 free bytes at 32000 B/s it is 31250 s: 520 minutes,
		// so seconds = 50, minutes = 40 and hours = 8, shown as "08:40:50".
		long max = MAX_RECORDING_LENGTH / BPS;
		
		long hours, minutes, seconds;	
		hours = max / 60;
		seconds = max % 60;
		minutes = hours % 60;
		hours = hours / 60;		
		
		// During a recording the end label keeps the value set from the service's isMAX.
		if(isRecording==false) {// 録音中でなければ経過時間と最大録音可能時間を表示
			mTextRecStart.setText("00:00:00");
			mTextRecEnd.setText(String.format("%02d:%02d:%02d", hours, minutes, seconds));  
		}
		
		// SD card 残時間
		long Resto = MAX_SD_LENGTH / BPS;
		long hoursSD, minutesSD, secondsSD;	
		hoursSD = Resto / 60;
		secondsSD = Resto % 60;
		minutesSD = hoursSD % 60;
		hoursSD = hoursSD / 60;
		mTextSD.setText(String.format("%d h %d min", hoursSD, minutesSD));
	}
	@Override
	protected void onPause() {
		super.onPause();
		if (mPref != null) {
			mPref = null;
		}
		
	}
	@Override
	protected void onStop() {
		super.onStop();
		// Unbinding removes the listener, so no callbacks reach the hidden screen; the service
		// keeps whatever state it holds.
		unbind();				
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mDataDAO != null) {
			mDataDAO.closeDB();
		}
		if (mDBHelper != null) {
			mDBHelper.close();
		}		
		// Usually false here, because onStop has already unbound and cleared mRecorder.
		if (mRecorder != null) {
			try {
				mRecorder.removeListener(mRecorderListener);					
			} catch (RemoteException e) {
				e.printStackTrace();
			}			
		}
	}
	
	// 録音時間に対するプログレスバーの設定（録音停止時）
	public void setMaxRecLength(int limit) {
		// limit is in bytes. The int cast happens only when the free space is below limit, so the
		// value fits in an int.
		int max = limit;
		StatFs statFs = new StatFs(SD_PATH);
        MAX_SD_LENGTH = ((long)statFs.getFreeBlocks() * statFs.getBlockSize()) - 2048L;

		if(MAX_SD_LENGTH < max){
			max = (int)MAX_SD_LENGTH;
		}
		// With the 3GPP cap and plenty of free space this gives 65880000 / 1525 = 43200 s, shown
		// as "12:00:00".
		max = max / BPS;
		int hours, minutes, seconds;

		hours = max / 60;
		seconds = max % 60;
		minutes = hours % 60;
		hours = hours / 60;
		
		mTextRecEnd.setText(String.format("%02d:%02d:%02d", hours, minutes, seconds));
		
	}
	
	// 残り録音可能時間（SD残容量⇒容量換算時間⇒表示テキスト）
	public void setSDRecLength() {    	
    	StatFs statFs = new StatFs(SD_PATH);
        MAX_SD_LENGTH = ((long)statFs.getFreeBlocks() * statFs.getBlockSize()) - 2048L;//long型
        
        // The long dividend and int divisor make a long result, so large free sizes do not
        // overflow.
        long Resto = MAX_SD_LENGTH / BPS;//long/int=long
        long hoursSD, minutesSD, secondsSD;	
        hoursSD = Resto / 60;//long=long/long=long
        secondsSD = Resto % 60;//long=long%long=long
        minutesSD = hoursSD % 60;//long=long%long=long
        hoursSD = hoursSD / 60;//long=long/long=long
        
        mTextSD.setText(String.format("%d h %d min", hoursSD, minutesSD));
    }	
	
	// サービスへ接続
	private void bind() {
		Intent intent = new Intent("com.cyravo.waverec16.lite.IPCMRecorderService");
		intent.setPackage(getPackageName());
		// Flags of 0 do not create the service; the connection only completes if the service is
		// already running.
		mContext.bindService(intent, mConn, 0);		
		isBound = true;
	}

	// サービスから切断
	private void unbind() {
		// The listener goes only when connected; the binding goes once per bind(), connected or
		// not, so calling unbind twice does nothing the second time.
		if (mRecorder != null) {
			try {
				mRecorder.removeListener(mRecorderListener);					
			} catch (RemoteException e) {
				e.printStackTrace();
			}				
			mRecorder = null;
		}
		if (isBound) {
			isBound = false;
			mContext.unbindService(mConn);
		}
	}	
	
	/**
	 * Unbinds first so this screen drops its connection before asking the service to stop.
	 */
	private void exeStopService() {
		unbind();

		Intent intent = new Intent(this, RecorderService.class);
		stopService(intent);		
	}
	
	// 戻るキーで終了ダイアログを表示
    public boolean dispatchKeyEvent(KeyEvent key) {
    	boolean result = true;
		// Back on key down opens the confirmation dialog and is consumed; all other keys and
		// key-up events go to the default handling.
		if (key.getAction() == KeyEvent.ACTION_DOWN) {
			switch(key.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
		    	showCloseDialog();
				break;
			default:
				result = super.dispatchKeyEvent(key);
				break;
			}
		} else {
			result = super.dispatchKeyEvent(key);			
		}   	
    	return result;
    }
    
	/*
	 * アプリ終了ダイアログ
	 */
    public void showCloseDialog() {
    	// The old dialog reference is only dropped, not dismissed.
    	if(mCloseDialog != null) {			// 閉じた状態も確認する場合は外に書く
			mCloseDialog = null;
    	}
		// ダイアログ・リスナ
    	int ret = 0;

		// State and player status are asked for fresh, so the dialog matches the service at the
		// moment Back is pressed.
		if(mRecorder != null){
			try {
				isState = mRecorder.isState();
				ret = mRecorder.isMediaPlayerStatus();//MediaPlayer状態確認
			} catch (RemoteException e1) {
				e1.printStackTrace();
			}
		} else {
			isState = PCMRecorder.PCMRECORDER_STATE_STOP; //リスナがnullの場合は録音しない状態にする
		}
		// State 1: OK only finishes the activity, and the service keeps recording.
		if (isState == PCMRecorder.PCMRECORDER_STATE_RECORDING) {
	    	mCloseDialog = new AlertDialog.Builder(this)
		    	// ダイアログ・タイトル
				.setTitle("Confirm")		
				// ダイアログ・テキスト
				.setMessage("Do you keep recording by the background ?")
				// ダイアログ・OKボタン
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {	
					@Override
					public void onClick(
							DialogInterface dialog, int which) {
							finish();        						
					}
				})
				// ダイアログのキャンセルボタン  
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {	
					@Override
					public void onClick(
							DialogInterface dialog, int which) {										
					}
				})
				.create();
	    	mCloseDialog.show();			

		} else if (isState == PCMRecorder.PCMRECORDER_STATE_PAUSING) {
			mCloseDialog = new AlertDialog.Builder(this)
				// ダイアログ・タイトル
			.setTitle("Confirm Close")		
			// ダイアログ・テキスト
			.setMessage("Exit ?")
			// ダイアログ・OKボタン
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {	
				@Override
				public void onClick(
						DialogInterface dialog, int which) {
					if (mRecorder != null) {
						try {
							mRecorder.stop();							
						} catch (RemoteException e) {
							e.printStackTrace();
						}					
					}	
					exeStopService();
					finish();        						
				}
			})
			// ダイアログのキャンセルボタン  
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {	
				@Override
				public void onClick(
						DialogInterface dialog, int which) {										
				}
			})
			.create();
			mCloseDialog.show();
			
		} else if(ret == RecorderService.MEDIAPLAYER_STATUS_PLAYING){
			mCloseDialog = new AlertDialog.Builder(this)
		    	// ダイアログ・タイトル
				.setTitle("Confirm")		
				// ダイアログ・テキスト
				.setMessage("Do you keep playing by the background ?")
				// ダイアログ・OKボタン
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {	
					@Override
					public void onClick(
							DialogInterface dialog, int which) {
							finish();        						
					}
				})
				// ダイアログのキャンセルボタン  
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {	
					@Override
					public void onClick(
							DialogInterface dialog, int which) {										
					}
				})
				.create();
    	mCloseDialog.show();			
			
		} else {
				mCloseDialog = new AlertDialog.Builder(this)
			    	// ダイアログ・タイトル
					.setTitle("Confirm")		
					// ダイアログ・テキスト
					.setMessage("Exit ?")
					// ダイアログ・OKボタン
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {	
						@Override
						public void onClick(
								DialogInterface dialog, int which) {
							exeStopService();
							finish();        						
						}
					})
					// ダイアログのキャンセルボタン  
					.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {	
						@Override
						public void onClick(
								DialogInterface dialog, int which) {										
						}
					})
					.create();
		    	mCloseDialog.show();			
		}
    }	
    
	/*
	 * エラー終了ダイアログ
	 */
    public void showErrorDialog() {
    	if(mCloseDialog != null) {			// 閉じた状態も確認する場合は外に書く
			mCloseDialog = null;
    	}
		// ダイアログ・リスナ
		if(mRecorder != null){
			try {
				// The recorder is stopped before the dialog is built, so a held recording is ended
				// even before OK is pressed. With none held, a stop would report another error.
				if (mRecorder.isState() > PCMRecorder.PCMRECORDER_STATE_STOP) mRecorder.stop();
				
			} catch (RemoteException e) {
				e.printStackTrace();
			}			
		}
        mCloseDialog = new AlertDialog.Builder(this)
    	// ダイアログ・タイトル
		.setCancelable(false)
		.setTitle("Error")		
		// ダイアログ・テキスト
		.setMessage("Unexpected Error\nExit now")
		// ダイアログ・OKボタン
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {	
			@Override
			public void onClick(
					DialogInterface dialog, int which) {
				exeStopService();
				finish();        						
			}
		})
		.create();
    	mCloseDialog.show();
    }
    
    /*
     * 録音毎タイトル編集ダイアログ
     */
	private void showTitleDialog(int id) {  
		// If no row has this id, no dialog is shown.
		final DBData item = mDataDAO.findById(id);
		if (item != null) {
			if(mDialog != null) {				
				mDialog = null;
	    	}
			if (mDialog == null) {
				mDialog = new Dialog(this);
				mDialog.setContentView(R.layout.dialog_edit_title);
				mDialog.setTitle("Edit title");			
				
				final EditText editTitle = (EditText)mDialog.findViewById(R.id.edit_dialog_edit_tile);
				editTitle.setText(item.getTitle());
				
				Button buttonOK = (Button)mDialog.findViewById(R.id.button_dialog_edit_title_ok);
				buttonOK.setOnClickListener(new View.OnClickListener() {	
					@Override
					public void onClick(View v) {
						String title = editTitle.getText().toString();
						// An empty title only shows a toast, and the dialog stays open.
						if (title == null || title.equals("")) {
							Toast.makeText(mContext, "Title was null", Toast.LENGTH_SHORT).show();
	    					
						} else {
	    					// Any period anywhere, any of \ / : * ? < > " |, or a leading space
	    					// makes find() succeed. For example, "a.b", "x?y" and " song" are all
	    					// rejected.
	    					String regex = "^.*[.]|.*[\\\\/:*?<>\"|]|^ ";
	    					Pattern p = Pattern.compile(regex);
	    					Matcher m = p.matcher(title);
	    					if(m.find()){//文字列に問題があるかどうか
	    						Toast.makeText(mContext, "\\/:*?\"<>| These cannot be used.", Toast.LENGTH_SHORT).show();
	    					} else {
								File file = new File(item.getFilePath());
								String path = file.getParent();
								File file2;
								// The new name stays in the same folder and takes the extension
								// from the stored format: ".wav" for WAVE, ".3gp" otherwise.
								if (item.getFileFormat().equals("WAVE")) {
									file2 = new File(path + "/" + title + ".wav");
								} else {
									file2 = new File(path + "/" + title + ".3gp");
								}
								if (file2 == null) {
									mDialog.dismiss();
								} else if (file2.exists()) {
									// A file with the new name that is this same file means the
									// title did not change, so the dialog just closes.
									if (!file2.getPath().equals(item.getFilePath())) {
										Toast.makeText(mContext, "The same title already exists.", Toast.LENGTH_SHORT).show();
									} else {
										mDialog.dismiss();
									}
								} else {
									try {
										// 名前変更に失敗した場合はDBを更新しない
										if (!file.renameTo(file2)) {
											return;
										}
									} catch (Exception e) {
										return;
									}										
									// Both the title and the new path are saved, because later
									// lookups open the file by the stored path.
									item.setTitle(title);
									item.setFilePath(file2.getPath());
									mDataDAO.update(item);									
									mDialog.dismiss();
								}	
	    					}
						}
					}
				});
				Button buttonCancel = (Button)mDialog.findViewById(R.id.button_dialog_edit_title_cancel);
				buttonCancel.setOnClickListener(new View.OnClickListener() {	
					@Override
					public void onClick(View v) {
						mDialog.dismiss();
					}
				});
			}
			mDialog.show();
		}
	}

	/*
	 * AdMobビュー
	 */
	/* 通常の広告受信時に呼ばれます */
	@Override
	public void onReceiveAd(AdView adView) {
	}

	/* 通常の広告が受信できなかった時に呼ばれます */
	@Override
	public void onFailedToReceiveAd(AdView adView) {        
	}

	/* 再取得広告受信時に呼ばれます */
	@Override
	public void onReceiveRefreshedAd(AdView adView) {
	}

	/* 再取得で広告が受信できなかった時に呼ばれます */
	@Override
	public void onFailedToReceiveRefreshedAd(AdView adView) {
	}

	/* インターステイシャル受信時に呼ばれます */
	@Override
	public void onReceiveInterstitial(InterstitialAd interstitialAd) {
		// Only the interstitial held in mInterstitialAd is shown; any other instance is ignored.
		if ( interstitialAd == mInterstitialAd ) {
			mInterstitialAd.show(this);
		}
	}
	
	/* インターステイシャルが受信できなかった時に呼ばれます */
	@Override
	public void onFailedToReceiveInterstitial(InterstitialAd interstitialAd) {
	}
}
