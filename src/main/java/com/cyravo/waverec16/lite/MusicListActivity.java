/*
 * Shows the recordings stored in a database table as a list and gives each one a menu to play,
 * retitle, delete, mail or share it. It also provides a small player pane with previous,
 * play/pause and next buttons, a seek bar and elapsed and total time. The root layout's first size
 * change builds the list, player and ad panes once, then triggers a list load on a background
 * thread whose result is shown on the main thread. Playback and recording state live in a bound
 * service whose callbacks are reposted to a main-thread handler. Those callbacks update flags such
 * as isPlaying, isPausing and isLocked, which every button handler checks. A "Salvage" menu entry
 * scans the save directory for wave files, rewrites mismatched header sizes and inserts the
 * rewritten files as rows.
 */
package com.cyravo.waverec16.lite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.admob.android.ads.AdView;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MusicListActivity extends Activity {
			/**
			 * Root of external storage, read once when the class loads; the save directory
			 * preference is resolved under it.
			 */
			public static final String SD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
	Button mBtnPlay , mBtnPrev , mBtnNext;
	SeekBar mSeekBar;
	TextView mTextStartTime , mTextEndTime , mTextTitle;
	AlertDialog mCloseDialog  = null;
	/**
	 * Read from KEY_SET_PLAYER in onCreate; the branches below read the preference again instead
	 * of using this copy.
	 */
	String isPlayer = "0";
	/**
	 * Set once initLayouts has run; it stops the panes from being rebuilt and gates list loading
	 * in onResume.
	 */
	boolean isLayoutCompletion = false;
	SharedPreferences mPref = null;
	/**
	 * mItem is the row last tapped in the list and is what every item dialog acts on; mPlayItem is
	 * the row loaded into the player pane, which can be a different row.
	 */
	DBData mItem = null,mPlayItem = null;
	DBHelper mDBHelper = null;
    DBDataDAO mDataDAO = null;
    private List<DBData> mMusicListData = null;
	private MusicDataAdapter mMusicDataAdapter = null;
	/**
	 * True while a list load is in flight; it is set before loadMusicData and cleared only when
	 * LIST_LOAD_END is handled, so load requests made meanwhile are dropped.
	 */
	private boolean isSetting = false;
	/**
	 * Values 0 to 4 double as indexes into the item menu built in showWAVEDialog, so the menu text
	 * order must match them.
	 */
	private final static int DIALOG_LIST_PLAY = 0;
	private final static int DIALOG_LIST_TITLE = 1;
	private final static int DIALOG_LIST_DELETE = 2;
	private final static int DIALOG_LIST_SENDTO = 3;
	private final static int DIALOG_LIST_SHARE = 4;
	private final static int DIALOG_WAVE_SHOW = 120;
	private final static int DIALOG_3GPP_SHOW = 130;
	private final static int LIST_LOAD_START = 100;
	private final static int LIST_LOAD_END = 110;
	private final static int ON_LAYOUT_SIZE_CHANGE = 50;
	private AlertDialog mAlertDialog = null;
	private Dialog mDialog = null;
	private Context mContext;
	private LinearLayout mRootLayout = null;
	private LinearLayout mListLayout = null;
	private LinearLayout mPlayLayout = null;
	private LinearLayout mAdsLayout = null;
	/**
	 * Display density; it multiplies every dp-style size below, e.g. 1.5 on a high-density screen.
	 */
	private float mScale;
	/**
	 * The heights start as dp values and initLayouts turns them into pixels; mHeight is the root
	 * height in pixels taken from onSizeChanged.
	 */
	private int mHeightListLayout = 0;
	private int mHeightPlayLayout = 100;
	private int mHeightAdsLayout = 50;
	private int mHeight = 0;
	/**
	 * Shared busy flag: the salvage scan and the player buttons set it, and player events from the
	 * service clear it, so a second tap before the service answers is ignored.
	 */
	private boolean isLocked = false;
	private static final int PLAYER_HEIGHT = 100;
	private static final int WP= ViewGroup.LayoutParams.WRAP_CONTENT;
	private static final int FP= ViewGroup.LayoutParams.FILL_PARENT;
	/**
	 * Negative so it never collides with a menu index used as a message code.
	 */
	private static final int DIALOG_ERROR_ITEM = -100 ;
	/**
	 * Null until onServiceConnected, and null again after a disconnect or exeStopService.
	 */
	private IPCMRecorderService mPlayer = null;
	private static final String KEY_SET_PLAYER = "key_set_player";
	private static final String KEY_SAVE_DIR = "key_save_dir";
	private static final String KEY_MAILTO = "key_mailto";
	private static final int MEDIAPLAYER_STATUS_PLAYING = 1;
	private static final int MEDIAPLAYER_STATUS_PAUSING = 2;
	int mCountTime = 0;
	/**
	 * mMediaId is the database id loaded in the player, or -1 when none; mMediaDuration and
	 * mCurrentPosition are milliseconds copied from the service on connect.
	 */
	int mMediaId = -1 , mMediaDuration = 0 , mCurrentPosition = 0 ;
	private boolean canSeek = false , isPlaying = false; 
	private boolean isPausing = false , isCompletion = false;
	/**
	 * Message codes sent by the service through receiveMediaPlayer; they must match the service's
	 * values.
	 */
	private final static int MEDIAPLAYER_ON_STOP = 1000;
	private final static int MEDIAPLAYER_COMPLETION = 1001;
	private final static int MEDIAPLAYER_ERROR = 1002;
	private final static int MEDIAPLAYER_ON_PREPARED = 1003;
	private final static int MEDIAPLAYER_ON_CHANGE = 1005;
	private final static int MEDIAPLAYER_ON_START = 1006; 
	private final static int MEDIAPLAYER_ON_PAUSE = 1007; 
	Context mServiceContext;
	
	/**
	 * Created on the main thread, so the posted salvage scan also runs there.
	 */
	private Handler mSalvageHandler = new Handler();
	/**
	 * Runs the scan, which clears the lock it set, then requests a reload so any inserted rows
	 * appear.
	 */
	private Runnable mSalvageCallback = new Runnable(){
		public void run(){
			exeSalvageMusicData();
			mHandler.sendEmptyMessage(LIST_LOAD_START);
		}
	};
	
	/**
	 * Scans the array from its last entry to its first and inserts one row per file that
	 * checkWaveFile returns.
	 */
	private void exeSalvageMusicData(){
		if(!isLocked){                         //二重実行を防ぐ
			isLocked = true;
	    	// The directory name comes from KEY_SAVE_DIR; a missing or unreadable directory makes
	    	// listFiles return null and the scan does nothing.
	    	File dir = new File(SD_PATH + "/" + mPref.getString(KEY_SAVE_DIR, "WAVERECORDER"));
			FileFilter ff = new FileFilter() {
				public boolean accept(File pathname) {
				// Keeps only regular files whose name ends in ".wav", compared case-sensitively.
				return pathname.isFile()? pathname.getName().endsWith(".wav"):false;
			}};
			File[] fileList = dir.listFiles(ff);
			if(fileList != null){
				DBData data = null;
				int i;
				for (i = fileList.length - 1 ; i >= 0 ; i--) {
					data = checkWaveFile(fileList[i].getAbsolutePath());
					if(data != null){
						// Only files whose header data size had to be rewritten produce a row;
						// files whose size already matched are skipped.
						if(mDataDAO != null) mDataDAO.insert(data);
					}
				}
			}
			isLocked = false;
		}
	}
	
	/**
	 * Checks a canonical 44-byte RIFF/WAVE header against the real file length and rewrites the
	 * RIFF size at offset 4 and the data size at offset 40 when they disagree. It returns a new
	 * DBData only when the data size was rewritten; a missing file, an I/O error, any other
	 * exception or a matching data size gives null. The stored time is whole seconds: a
	 * 1,000,044-byte file has 1,000,000 data bytes, and at a byte rate of 32,000 that is 31
	 * seconds after integer division.
	 */
	private DBData checkWaveFile(String path){
		DBData data = null;
		boolean flag = false;
		byte[] buf = new byte[4];
		long fileSize, fileSizeInHeader, waveDataSize, waveDataSizeInHeader;
    	int byteRate, samplingRate;
        
    	try{
        	final RandomAccessFile file;
        	
        	try{
        		// Opened read-write because mismatched size fields are patched in place.
        		file = new RandomAccessFile(path, "rw");
        	}catch(FileNotFoundException e){
        		return data;
        	}
    		
        	try{
            	// The RIFF size excludes the 8-byte "RIFF" tag and size prefix; the data size
            	// excludes the whole 44-byte header.
            	fileSize = file.length() - 8;
            	waveDataSize = file.length() - 44;
            	
            	file.seek(4);
            	file.read(buf, 0, 4);
            	// Little-endian 32-bit read: buf[0] is the lowest byte, and each byte is masked to
            	// drop sign extension.
            	fileSizeInHeader = (buf[3] << 24 & 0xff000000)
            			+ (buf[2] << 16 & 0x00ff0000)
            			+ (buf[1] <<  8 & 0x0000ff00)
            			+ (buf[0] & 0x000000ff);
            	
            	if( fileSize != fileSizeInHeader){
            		// Writes the size back little-endian, lowest byte first; a mismatch here is
            		// corrected but does not on its own make the file produce a row.
            		buf[0] = (byte) (fileSize & 0xffL);
            		buf[1] = (byte)((fileSize & 0xff00L) >>> 8);
            		buf[2] = (byte)((fileSize & 0xff0000L) >>> 16);
            		buf[3] = (byte)((fileSize & 0xff000000L) >>> 24);
            		
            		file.seek(4);
            		file.write(buf);
            	}
            	
            	// Offset 24 holds the sample rate in the standard header; it becomes the row's
            	// sampling rate.
            	file.seek(24);
            	file.read(buf, 0, 4);
            	samplingRate = (buf[3] << 24 & 0xff000000)
            			+ (buf[2] << 16 & 0x00ff0000)
            			+ (buf[1] <<  8 & 0x0000ff00)
            			+ (buf[0] & 0x000000ff);
            	
            	// Offset 28 holds the byte rate, which turns data bytes into seconds below.
            	file.seek(28);
            	file.read(buf,0,4);
            	byteRate = (buf[3] << 24 & 0xff000000)
            			+ (buf[2] << 16 & 0x00ff0000)
            			+ (buf[1] <<  8 & 0x0000ff00)
            			+ (buf[0] & 0x000000ff);
            	
            	file.seek(40);
            	file.read(buf, 0, 4);
            	waveDataSizeInHeader = (buf[3] << 24 & 0xff000000)
            			+ (buf[2] << 16 & 0x00ff0000)
                		+ (buf[1] <<  8 & 0x0000ff00)
                		+ (buf[0] & 0x000000ff);
            	
            	if(waveDataSize != waveDataSizeInHeader){
            		buf[0] = (byte) (waveDataSize & 0xffL);
            		buf[1] = (byte)((waveDataSize & 0xff00L) >>> 8);
            		buf[2] = (byte)((waveDataSize & 0xff0000L) >>> 16);
            		buf[3] = (byte)((waveDataSize & 0xff000000L) >>> 24);
            		
            		file.seek(40);
            		file.write(buf);
            		// Only this rewrite marks the file for insertion.
            		flag = true;
            	}
            	// Converts bytes to seconds; a zero byte rate throws ArithmeticException, which
            	// the outer catch turns into a null result.
            	waveDataSize = waveDataSize / byteRate;
            	file.close();
        	}catch(IOException e){
            	return data;
        	}finally{
        		file.close();
        	}
    	}catch(Exception e){
    		return data;
    	}
    	if(!flag) return null;
    	final File waveFile = new File(path);
    	// The save time is when the scan ran, not the file's own date.
    	final Date date = new Date();
		final SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		final String save_time = formatter.format(date);
		
		if(flag){
			data = new DBData();
			data.setFileFormat("WAVE");
			data.setFilePath(path);
			data.setSaveTime(save_time);
			data.setSamplingRate(samplingRate);
			// The title keeps the ".wav" extension because the raw file name is used.
			data.setTitle(waveFile.getName());
			data.setFileSize(String.valueOf(waveFile.length()));
			data.setTime((int) waveDataSize);
		}else{ 
			data = null;
		}
		return data;
    }
	
	/**
	 * Opens the database and builds only an empty vertical root; all content waits for the root's
	 * first onSizeChanged, because the pane heights are computed from the measured root height.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPref = PreferenceManager.getDefaultSharedPreferences(this);
		mContext = this;
		// Binding goes through the application context, and bind and unbind must use the same
		// context with the same connection.
		mServiceContext = (Context) getApplicationContext();
		mDBHelper = new DBHelper(mContext);
	    mDataDAO = new DBDataDAO(mDBHelper.getWritableDatabase());
	    isPlayer = mPref.getString(KEY_SET_PLAYER, "0");
	    mScale = this.getResources().getDisplayMetrics().density;
	    // onSizeChanged fires on the first layout and on later size changes; the panes are built
	    // only the first time, but every change posts ON_LAYOUT_SIZE_CHANGE, which loads the list
	    // if no load is running.
	    mRootLayout = new LinearLayout(this){
			@Override
			protected void onSizeChanged(int w, int h, int oldw, int oldh) {
				mHeight = h;
				
				if(!isLayoutCompletion){
					initLayouts();
					isLayoutCompletion = true;
				}
				mHandler.sendEmptyMessage(ON_LAYOUT_SIZE_CHANGE);
			}
	    };
		mRootLayout.setLayoutParams(new ViewGroup.LayoutParams(FP,FP));
		mRootLayout.setOrientation(LinearLayout.VERTICAL);
		setContentView(mRootLayout);
	}
	
	/**
	 * Queries all rows off the main thread; the result is read only after LIST_LOAD_END reaches
	 * mHandler on the main thread. Callers set isSetting before calling.
	 */
	private void loadMusicData(){
		if(mMusicListData != null) mMusicListData = null;
		
		new Thread(){
			public void run(){
				mMusicListData = mDataDAO.findAll();
				mHandler.sendEmptyMessage(LIST_LOAD_END);
			}
		}.start();
	}
	
	/**
	 * Binds on every start and unbinds in onStop, so service callbacks reach this screen only
	 * between the two.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		bind();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// mPref is null from onPause until this point, so preference reads depend on the activity
		// being resumed.
		if(mPref != null) mPref = null;
		mPref = PreferenceManager.getDefaultSharedPreferences(this);
		
		// Skipped before the first layout, where ON_LAYOUT_SIZE_CHANGE does the first load; later
		// resumes refresh the list.
		if(isLayoutCompletion && !isSetting){
			isSetting = true;
			loadMusicData();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		if(mPref != null) mPref = null;
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		unbind();
	}
	
	/**
	 * Closes the DAO before its helper and empties the adapter so its list is released.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mDataDAO != null) mDataDAO.closeDB();
		if(mDBHelper != null) mDBHelper.close();
		if(mMusicDataAdapter != null){
			mMusicDataAdapter.clear();
			mMusicDataAdapter = null;
		}
		if(mMusicListData != null) mMusicListData = null;
	}
	
	/**
	 * Item id 0 is the "Salvage" entry added below; the scan is posted, so it runs on a later
	 * main-loop pass.
	 */
	public boolean onMenuItemSelected(int featureID, MenuItem item){
		boolean ret = super.onMenuItemSelected(featureID, item);
		
		switch (item.getItemId()){
		case 0:
			mSalvageHandler.post(mSalvageCallback);
			break;
		}
		return ret;
	}
	
	// メニュー
	public boolean onCreateOptionsMenu(Menu menu) {
	    super.onCreateOptionsMenu(menu);
	    menu.add(0, 0, 0, "Salvage").setIcon(android.R.drawable.ic_menu_recent_history);
	    return true;
	}

	/**
	 * Main-thread dispatcher for list loading, layout events, item-menu choices 0 to 4 and the
	 * error dialog. Overriding dispatchMessage routes every message here before any callback;
	 * unknown codes fall through to the default dispatch.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void dispatchMessage(Message msg) {
			if(msg.what == ON_LAYOUT_SIZE_CHANGE){
					
				if(!isSetting){
					isSetting = true;
					loadMusicData();
				}
					
			}else if(msg.what == LIST_LOAD_START){
				
				if(!isSetting){
					isSetting = true;
					loadMusicData();
				}
				
			}else if(msg.what == LIST_LOAD_END){
				// The list view is recreated on each load and inserted at index 0 of mListLayout,
				// replacing the previous one.
				mListLayout.removeAllViews();
				
				ListView listView = new ListView(mContext);
				if(mMusicDataAdapter != null){
					mMusicDataAdapter.clear();
					mMusicDataAdapter = null;
				}
					
				// An empty table shows a one-line placeholder with no click listener, so listClick
				// never indexes an empty list.
				if (mMusicListData.size() == 0){
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_1, new String[]{"Directory is empty"});
					listView.setAdapter(adapter);
					listView.setOnItemClickListener(null);
				}else{
					// The adapter wraps mMusicListData itself, so a clicked position is a direct
					// index into it in listClick.
					mMusicDataAdapter = new MusicDataAdapter(mContext, 0, mMusicListData);
					listView.setAdapter(mMusicDataAdapter);
					listView.setOnItemClickListener(listClick);
				}
				mListLayout.addView(listView,0,new ViewGroup.LayoutParams(FP,FP));
				isSetting = false;
			}else if(msg.what == 100000){
				if(isLayoutCompletion){
					mRootLayout.removeViewAt(0);
				}
					
				ListView listView = new ListView(mContext);
				if(mMusicDataAdapter != null){
					mMusicDataAdapter.clear();
					mMusicDataAdapter = null;
				}
					
				if (mMusicListData.size() == 0){
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_1, new String[]{"Directory is empty"});
					listView.setAdapter(adapter);
					listView.setOnItemClickListener(null);
				}else{
					mMusicDataAdapter = new MusicDataAdapter(mContext, 0, mMusicListData);
					listView.setAdapter(mMusicDataAdapter);
					listView.setOnItemClickListener(listClick);
				}
				
				int player = Integer.valueOf(mPref.getString(KEY_SET_PLAYER, "0"));
				if(player == 0){
					mRootLayout.addView(listView,0,new ViewGroup.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT));
				}else{
					int hh = (int)(mHeight - (PLAYER_HEIGHT * mScale));
					mRootLayout.addView(listView,0,new ViewGroup.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,hh));
				}
				
				// レイアウト構築済みで曲が未選択なら先頭を準備
				if(isLayoutCompletion && mMediaId == -1){
					DBData item = mDataDAO.findFirst();
					if(item != null){
						mMediaId = item.getId();
						setMediaPlayerPrepare(mMediaId);
					}
				}
				
				if(!isLayoutCompletion){
					
					isLayoutCompletion = true;		// レイアウトが構築されてなければ実行
					
					// レイアウト設定
					int bW = 0,bH = 0,font = 0,pW = 0 ,pT = 0 , sB = 0;
					// Densities above 1.0 use the first size set: at 1.5, buttons are 93 by 69 px
					// with text size 10; at 1.0 the second set gives 54 by 40 px with text size 8.
					if(mScale > 1.0f){
						bW = (int) (62 * mScale);
						bH = (int) (46 * mScale);
						font = (int) (7 * mScale);
						pW = (int) (9 * mScale);
						sB = (int) (20 * mScale);
						pT = (int) (26 * mScale);
					}else{
						bW = (int) (54 * mScale);
						bH = (int) (40 * mScale);
						font = (int) (8 * mScale);
						sB = (int) (16 * mScale);
						pW = (int) (14 * mScale);
						pT = (int) (26 * mScale);
					}
					
					
					// 再生ボタン
					if(mBtnPlay != null) mBtnPlay = null;
					mBtnPlay = new Button(mContext);
					mBtnPlay.setBackgroundResource(R.drawable.btn_play_selector);
					mBtnPlay.setOnClickListener(clickBtnPlay);
					if(isPlaying) mBtnPlay.setBackgroundResource(R.drawable.btn_playpause_selector);
					
					// 前ボタン
					if(mBtnPrev != null) mBtnPrev = null;
					mBtnPrev = new Button(mContext);
					mBtnPrev.setBackgroundResource(R.drawable.btn_playback_selector);
					mBtnPrev.setOnClickListener(clickBtnPrev);
					
					// 次ボタン
					if(mBtnNext != null) mBtnNext = null;
					mBtnNext = new Button(mContext);
					mBtnNext.setBackgroundResource(R.drawable.btn_playnext_selector);
					mBtnNext.setOnClickListener(clickBtnNext);
					
					// スタートタイムテキスト
					mTextStartTime = new TextView(mContext);
					mTextStartTime.setText("00:00:00");
					mTextStartTime.setTextSize(font);
					mTextStartTime.setTextColor(Color.WHITE);
					mTextStartTime.setPadding(0, pT, pW, 0);
					
					// 終了タイムテキスト
					mTextEndTime = new TextView(mContext);
					mTextEndTime.setText("00:00:00");
					mTextEndTime.setTextSize(font);
					mTextEndTime.setTextColor(Color.WHITE);
					mTextEndTime.setPadding(pW, pT, 0, 0);
					
					//タイトルテキスト
					mTextTitle = new TextView(mContext);
					mTextTitle.setTextSize(font);
					mTextTitle.setTextColor(Color.WHITE);
					mTextTitle.setPadding(pW, 0, 0, 0);
					if((isPlaying || isPausing) && mPlayItem != null)  mTextTitle.setText(mPlayItem.getTitle());
						
					// シークバー
					mSeekBar = new SeekBar(mContext);
					mSeekBar.setPadding(sB, 0, sB, 0);
					mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener () {
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
							if(fromUser && canSeek){
								try {
									mPlayer.onProgressChanged(progress);
								} catch (RemoteException e) {
									e.printStackTrace();
								}
							}
						}
						public void onStartTrackingTouch(SeekBar seekBar) { }
						public void onStopTrackingTouch(SeekBar seekBar) { }
					});
					
					// Restores the controls from values cached at service connect; for example, a
					// duration of 3,725,000 ms shows "01:02:05".
					if(isPlaying || isPausing){
						mSeekBar.setMax(mMediaDuration);
						int tick = mMediaDuration / 1000;
						int second = tick % 60 ;
						int minute = (tick / 60) % 60 ;
						int hour = (tick / 60) / 60 ;
						mTextEndTime.setText(String.format("%02d:%02d:%02d", hour,minute,second));
						mSeekBar.setProgress(mCurrentPosition);
					}
					
					LinearLayout LinearLayout1 = new LinearLayout(mContext);
					LinearLayout1.setGravity(Gravity.CENTER);
					LinearLayout1.setBackgroundColor(Color.DKGRAY);
					LinearLayout LinearLayout2 = new LinearLayout(mContext);
					LinearLayout2.setGravity(Gravity.CENTER);
					LinearLayout2.setBackgroundColor(Color.DKGRAY);
					LinearLayout LinearLayout3 = new LinearLayout(mContext);
					LinearLayout3.setBackgroundColor(Color.DKGRAY);

					LinearLayout1.addView(mTextStartTime,new ViewGroup.LayoutParams(WP,WP));
					LinearLayout1.addView(mBtnPrev,new ViewGroup.LayoutParams(bW,bH));
					LinearLayout1.addView(mBtnPlay,new ViewGroup.LayoutParams(bW,bH));
					LinearLayout1.addView(mBtnNext,new ViewGroup.LayoutParams(bW,bH));
					LinearLayout1.addView(mTextEndTime,new ViewGroup.LayoutParams(WP,WP));
					
					if(isPlaying || isPausing){
						DBData data = mDataDAO.findById(mMediaId);
						if(data != null) mTextTitle.setText(data.getTitle());
					}
					LinearLayout3.addView(mTextTitle,new ViewGroup.LayoutParams(FP,WP));
					LinearLayout2.addView(mSeekBar,new ViewGroup.LayoutParams(FP,WP));
					
					mRootLayout.addView(LinearLayout3,new ViewGroup.LayoutParams(FP,WP));
					mRootLayout.addView(LinearLayout1,new ViewGroup.LayoutParams(FP,WP));
					mRootLayout.addView(LinearLayout2,new ViewGroup.LayoutParams(FP,FP));
				}
				isSetting = false;
			}else if(msg.what == DIALOG_WAVE_SHOW){
				showWAVEDialog();          //WAVEファイルのダイアログ表示
			}else if(msg.what == DIALOG_3GPP_SHOW){
				show3GPPDialog();		   //3GPファイルのダイアログ表示
			}else if(msg.what == DIALOG_LIST_PLAY){
				try {
					// Playback is refused while the service reports a state above zero.
					if(mPlayer != null && mPlayer.isState() > PCMRecorder.PCMRECORDER_STATE_STOP){
						Toast.makeText(mContext, "Don't play back while recording.", Toast.LENGTH_SHORT).show();
						return;
					}
				} catch (RemoteException e2) {
					e2.printStackTrace();
				}
				File file = new File(mItem.getFilePath());
				if(file.exists()){
					if(mPref.getString(KEY_SET_PLAYER, "0").equals("0")){  //外部アプリで再生
						
						// Internal playback is stopped before the file is handed to another app.
						if((isPlaying || isPausing) && mPlayer != null){
							try {
								mPlayer.stopPlayer();
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}
						
						String type = "audio/*";
						if(mItem.getFileFormat().equals("WAVE")){
							type = "audio/wav";
						}else if(mItem.getFileFormat().equals("3GPP")){
							type = "audio/3gpp";
						}
						final Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.fromFile(file), type);
						try{
							startActivity(intent);             //再生
						}
						catch(ActivityNotFoundException e){
							Toast.makeText(MusicListActivity.this, "There is no corresponding application.", Toast.LENGTH_SHORT).show();
						}
					}else{
						// With the internal player, the tapped row becomes the loaded track and
						// the service starts it; the pane then updates from service messages.
						mMediaId = mItem.getId();
						mPlayItem = mDataDAO.findById(mMediaId);
						mTextTitle.setText(mPlayItem.getTitle());
						try {
							if(mPlayer != null) mPlayer.startPlayback(mMediaId);
						} catch (RemoteException e) {
						}
					}
				}
			}else if(msg.what == DIALOG_LIST_TITLE){
				showTitleDialog();     //タイトル変更ダイアログ表示
			}else if(msg.what == DIALOG_LIST_DELETE){
				showDeleteDialog();    //削除ダイアログ表示
			}else if(msg.what == DIALOG_LIST_SENDTO){
				File file = new File(mItem.getFilePath());
				if(file.exists()){
					String type = "audio/*";
					if(mItem.getFileFormat().equals("WAVE")){
						type = "audio/wav";
					}else if(mItem.getFileFormat().equals("3GPP")){
						type = "audio/3gpp";
					}
					// The recipients come from a comma-separated preference; two entries joined by
					// one comma give a two-element array.
					String toAddr = mPref.getString(KEY_MAILTO, "");
					String toMail[] = toAddr.split(",");
					final Intent intent = new Intent(Intent.ACTION_SEND);
			    	intent.putExtra(Intent.EXTRA_EMAIL, toMail);
			    	intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
			    	intent.putExtra(Intent.EXTRA_SUBJECT, mItem.getTitle());
			    	intent.setType(type);
			    	try{
			    		startActivity(intent);
			    	}catch (ActivityNotFoundException e){
			    		Toast.makeText(MusicListActivity.this, "There is no corresponding application.", Toast.LENGTH_SHORT).show();
			    	}
				}
			}else if(msg.what == DIALOG_LIST_SHARE){
				File file = new File(mItem.getFilePath());
				if(file.exists()){
					String type = "audio/*";
					if(mItem.getFileFormat().equals("WAVE")){
						type = "audio/wav";
					}else if(mItem.getFileFormat().equals("3GPP")){
						type = "audio/3gpp";
					}
					
					final Intent intent = new Intent(Intent.ACTION_SEND);
					intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
					intent.setType(type);
					try{
						// The chooser lists every app that accepts the stream.
						startActivity(Intent.createChooser(intent,"Complete action using"));
					}catch (ActivityNotFoundException e){
						Toast.makeText(MusicListActivity.this, "There is no supported application.", Toast.LENGTH_SHORT).show();
					}
				}
			}else if(msg.what == DIALOG_ERROR_ITEM){
				showItemErrorDialog();
			}else{
				super.dispatchMessage(msg);
			}
		}
	};
	
	/**
	 * Stores the tapped row in mItem for the dialogs that follow. A file no longer on disk leads
	 * to the remove-from-list dialog, and formats other than WAVE and 3GPP open no menu.
	 */
	private AdapterView.OnItemClickListener listClick = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if(mItem != null){
				mItem = null;
			}
			mItem = (DBData) parent.getItemAtPosition(position);
			final File file = new File(mItem.getFilePath());
			if(!file.exists()){
				mHandler.sendEmptyMessage(DIALOG_ERROR_ITEM);
				return;
			}
			if(mItem.getFileFormat().equals("WAVE")){
				mHandler.sendEmptyMessage(DIALOG_WAVE_SHOW);
			}else if(mItem.getFileFormat().equals("3GPP")){
				mHandler.sendEmptyMessage(DIALOG_3GPP_SHOW);
			}
		}
	};
	
	/**
	 * Play and pause toggle. It disables itself and sets isLocked until a service message such as
	 * prepared, start, pause or stop re-enables it, and its early returns undo both themselves.
	 */
	View.OnClickListener clickBtnPlay = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				if(mPlayer.isState() > PCMRecorder.PCMRECORDER_STATE_STOP){
					Toast.makeText(mContext, "Don't play back while recording.", Toast.LENGTH_SHORT).show();
					return;
				}
				
				if(isLocked) return;
				isLocked = true;
				mBtnPlay.setEnabled(false);
				
				// When stopped, the loaded id is looked up first; if it has no row, the first row
				// is loaded into the pane instead and nothing plays on this tap.
				if(isPlaying == false && isPausing == false){
					if(mPlayItem != null) mPlayItem = null;
					mPlayItem = mDataDAO.findById(mMediaId);
					if(mPlayItem != null){
						File file = new File(mPlayItem.getFilePath());
						if(!file.exists()){
							mHandler.sendEmptyMessage(DIALOG_ERROR_ITEM);
							isLocked = false;
							mBtnPlay.setEnabled(true);
							return;
						}
					}else{
						mPlayItem = mDataDAO.findFirst();
						if(mPlayItem != null){
							mMediaId = mPlayItem.getId();
							setMediaPlayerPrepare(mMediaId);
						}
						isLocked = false;
						mBtnPlay.setEnabled(true);
						return;
					}
				}
				// While playing or paused, the same id is sent again and the service decides the
				// next state.
				mPlayer.startPlayback(mPlayItem.getId());
			} catch (NullPointerException e) {
			} catch (RemoteException e) {
				isLocked = false;
				mBtnPlay.setEnabled(true);
			}
		}	
	};
	
	/**
	 * Steps back only while fully stopped; during playback, pause or after completion it asks the
	 * service to stop, and the later ON_STOP message clears isLocked.
	 */
	View.OnClickListener clickBtnPrev = new View.OnClickListener() {
		public void onClick(View v) {
			if(isLocked) return;
			isLocked = true;
			
			if(isPlaying == false && isPausing == false && isCompletion == false){
				
				// ステータスが停止の場合は前ボタンを処理を実行
				DBData item = mDataDAO.findPrev(mMediaId);
				if(item == null){
					isLocked = false;
					return;
				}
				mMediaId = item.getId();
				setMediaPlayerPrepare(mMediaId);
				isLocked = false;
			}else{
				try {
					mPlayer.stopPlayer();
				} catch (RemoteException e) {
				}
			}
		}	
	};
	
	/**
	 * Moves the pane to the next row; with no next row nothing changes. If something was playing,
	 * paused or finished, the service is told to stop and ON_STOP clears isLocked; otherwise the
	 * lock is released here.
	 */
	View.OnClickListener clickBtnNext = new View.OnClickListener() {
		public void onClick(View v) {
			if(isLocked) return;
			isLocked = true;
			DBData item = mDataDAO.findNext(mMediaId);
			if(item == null){
				isLocked = false;
				return;
			}
			mMediaId = item.getId();
			setMediaPlayerPrepare(mMediaId);
			
			try {
				if(isPlaying || isPausing || isCompletion){
					mPlayer.stopPlayer();
				}else{
					isLocked = false;
				}
			} catch (RemoteException e) {
			}
		}	
	};
	
	/**
	 * Applies service player events on the main thread. arg1 is the duration in ms for ON_PREPARED
	 * and the position in ms for ON_CHANGE and COMPLETION; every state event except ON_CHANGE and
	 * ERROR clears isLocked.
	 */
	private Handler mPlayerHandler = new Handler(){
		public void handleMessage(Message msg) {
			int tick;
			int second;
			int minute;
			int hour;
			if(msg.what == MEDIAPLAYER_ON_PREPARED){
				mBtnPlay.setBackgroundResource(R.drawable.btn_playpause_selector);
				tick = msg.arg1;
				mSeekBar.setMax(tick);
				canSeek = true;
				// Milliseconds to HH:MM:SS: 3,725,000 ms gives 3725 s, which is 1 h, 2 min, 5 s.
				tick = tick / 1000;
				second = tick % 60 ;
				minute = (tick / 60) % 60 ;
				hour = (tick / 60) / 60 ;
				mTextEndTime.setText(String.format("%02d:%02d:%02d", hour,minute,second));
				mBtnPlay.setEnabled(true);
				isPlaying = true;
				isLocked = false;
				isPausing = false;
				isCompletion = false;
			}
			else if(msg.what == MEDIAPLAYER_ON_CHANGE){
				tick = msg.arg1;
				
				mSeekBar.setProgress(tick);
				tick = tick / 1000;
				second = tick % 60 ;
				minute = (tick / 60) % 60 ;
				hour = (tick / 60) / 60 ;
				mTextStartTime.setText(String.format("%02d:%02d:%02d", hour,minute,second));
			}else if(msg.what == MEDIAPLAYER_COMPLETION){
				mBtnPlay.setBackgroundResource(R.drawable.btn_play_selector);
				isPlaying = false;
				isLocked = false;
				isPausing = false;
				isCompletion = true;
				canSeek = false;
				// After completion the bar stays at arg1 and seeking stays off until the next
				// start.
				mSeekBar.setProgress(msg.arg1);
			}else if(msg.what == MEDIAPLAYER_ON_START){
				isLocked = false;
				isPlaying = true;
				isPausing = false;
				isCompletion = false;
				canSeek = true;
				mBtnPlay.setBackgroundResource(R.drawable.btn_playpause_selector);
				mBtnPlay.setEnabled(true);
			}else if(msg.what == MEDIAPLAYER_ON_PAUSE){
				isLocked = false;
				isPlaying = false;
				isPausing = true;
				isCompletion = false;
				canSeek = true;
				mBtnPlay.setBackgroundResource(R.drawable.btn_play_selector);
				mBtnPlay.setEnabled(true);
			}else if(msg.what == MEDIAPLAYER_ON_STOP){
				// Stop resets elapsed time and progress but keeps the total time and title on
				// screen.
				mTextStartTime.setText("00:00:00");
				mSeekBar.setProgress(0);
				isPlaying = false;
				isLocked = false;
				isPausing = false;
				isCompletion = false;
				canSeek = false;
				mBtnPlay.setBackgroundResource(R.drawable.btn_play_selector);
				mBtnPlay.setEnabled(true);
			}else if(msg.what == MEDIAPLAYER_ERROR){
				Toast.makeText(mContext, "Error !", Toast.LENGTH_SHORT).show();
				// A player error closes this screen.
				finish();
			}
			
		}
	};
	
	/**
	 * Binder callbacks arrive off the main thread, so receiveMediaPlayer only repacks the code and
	 * value into a Message for mPlayerHandler; the other callbacks do nothing.
	 */
	private IPCMRecorderServiceListener mPlayerListener = new IPCMRecorderServiceListener.Stub() {
		public void receiveCountupMessage(int count) throws RemoteException {}
		public void receiveMessage(int msg) throws RemoteException {}
		public void receiveMediaPlayer(int msg , int num) throws RemoteException {
			final Message receive = new Message();
			receive.arg1 = num;
			receive.what = msg;
			mPlayerHandler.sendMessage(receive);
		}
		public void receiveStopSuccess(int msg, int id) throws RemoteException {}
	};
	
	/**
	 * On connect, registers the listener and copies the service's current track, duration,
	 * position and status, so a screen reopened during playback shows matching controls. The
	 * widget null checks cover a connection that completes before initLayouts runs.
	 */
	private ServiceConnection mConn = new ServiceConnection() {

		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			if (mPlayer == null){
				mPlayer = IPCMRecorderService.Stub.asInterface(iBinder);
			}
			
			try {
				
				mPlayer.addListener(mPlayerListener);
				// The service's track id replaces mMediaId even when nothing is playing.
				mMediaId = mPlayer.getMediaPlayerId();
				int ret = mPlayer.isMediaPlayerStatus();
				// A status above zero means a track is loaded: 1 playing and 2 paused, per the
				// constants above.
				if(ret > RecorderService.MEDIAPLAYER_STATUS_NOSTAT){
					
					canSeek = true;
					mMediaDuration = mPlayer.getMediaPlayerDuration();
					mCurrentPosition = mPlayer.getMediaPlayerCurrentPosition();
					if(mSeekBar != null) mSeekBar.setMax(mMediaDuration);
					if(mTextEndTime != null){
						int tick = mMediaDuration / 1000;
						int second = tick % 60 ;
						int minute = (tick / 60) % 60 ;
						int hour = (tick / 60) / 60 ;
						mTextEndTime.setText(String.format("%02d:%02d:%02d", hour,minute,second));
					}
					
					if(mPlayItem != null) mPlayItem = null;
					mPlayItem = mDataDAO.findById(mMediaId);
					if(mTextTitle != null) mTextTitle.setText(mPlayItem.getTitle());
					
					if(ret == MEDIAPLAYER_STATUS_PLAYING){
						
						// プレイヤーの状態をキャッシュ
						isPlaying = true;
						isPausing = false;
						
						if(mBtnPlay != null) mBtnPlay.setBackgroundResource(R.drawable.btn_playpause_selector);
					}else if(ret == MEDIAPLAYER_STATUS_PAUSING){
						isPlaying = false;
						isPausing = true;
						if(mBtnPlay != null) mBtnPlay.setBackgroundResource(R.drawable.btn_play_selector);
						if(mSeekBar != null) mSeekBar.setProgress(mCurrentPosition);
					}
					
				}else{
					// プレイヤーの状態をキャッシュ
					isPlaying = false;
					isPausing = false;
				}
				
			} catch (RemoteException e) {
				
			}
		
			
		}

		// Only drops the reference; the flags keep their last values until the next connect.
		public void onServiceDisconnected(ComponentName componentName) {
			if (mPlayer != null){
				mPlayer = null;
			}
		}
	};
	
	/**
	 * The tapped menu index is posted as the message code, so "Playback" through "Share" map to
	 * DIALOG_LIST_PLAY through DIALOG_LIST_SHARE.
	 */
	private void showWAVEDialog() { 
		if(mAlertDialog != null) mAlertDialog = null;
		
		String[] items = { "Playback" , "Edit title" , "Delete" ,"Send mail" , "Share"};
		mAlertDialog = new AlertDialog.Builder(this)
		.setTitle("Menu")
		.setItems(items,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						mHandler.sendEmptyMessage(which);
						mAlertDialog.dismiss();
					}
				}).create();
		mAlertDialog.show();
	}
	
	/**
	 * Shows the same menu as for wave files, so the same index-to-code mapping applies.
	 */
	private void show3GPPDialog() { 
		if(mAlertDialog != null) mAlertDialog = null;
		
		String[] items = { "Playback" , "Edit title" , "Delete" ,"Send mail" , "Share"};
		mAlertDialog = new AlertDialog.Builder(this)
		.setTitle("Menu")
		.setItems(items,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						mHandler.sendEmptyMessage(which);
						mAlertDialog.dismiss();
					}
				}).create();
		mAlertDialog.show();
	}
	
	/**
	 * Confirms deletion of mItem. If it is the loaded track, playback stops and the pane moves to
	 * the previous row, then the next, or is cleared. The file and row are then removed, the pane
	 * is reset if the table is empty or still points at the deleted id, and the list reloads.
	 */
	private void showDeleteDialog(){
		if(mAlertDialog != null) mAlertDialog = null;
		
		mAlertDialog = (new AlertDialog.Builder(this))
			.setTitle("Confirm Delete")
			.setCancelable(false)
			.setMessage("Are you sure you want to delete ?" + "\n\n" + 
					"Title: " + mItem.getTitle() + "\n" +
					"File format: " + mItem.getFileFormat() + "\n" +
					"File path: " + mItem.getFilePath()
					)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which){
					
					// DBから削除
					
					if(mPlayItem != null){
						if(mPlayItem.getId() == mItem.getId()){
							try {
								mPlayer.stopPlayer();
							} catch (RemoteException e) {
							}
							isPlaying = false;
							isPausing = false;
							mPlayItem = mDataDAO.findPrev(mMediaId);
							if(mPlayItem != null){
								mMediaId = mPlayItem.getId();
								setMediaPlayerPrepare(mMediaId);
							}else{
								mPlayItem = mDataDAO.findNext(mMediaId);
								if(mPlayItem != null){
									mMediaId = mPlayItem.getId();
									setMediaPlayerPrepare(mMediaId);
								}else{
									mMediaId = -1;
									
									mTextTitle.setText("");
									mTextEndTime.setText("00:00:00");
								}
							}
						}
					}
					
					File file = new File(mItem.getFilePath());
					if(file.exists()) file.delete();
					// The row is removed before findFirst, so the check below sees the table
					// without it.
					mDataDAO.deleteById(mItem.getId());
					
					DBData item = mDataDAO.findFirst();
					if(item == null){
						mMediaId = -1;
						setMediaPlayerPrepare(mMediaId);
					}else{
						if(mMediaId == mItem.getId()){
							mMediaId = -1;
							setMediaPlayerPrepare(mMediaId);
						}
					}
					Toast.makeText(MusicListActivity.this, "Delection completion", Toast.LENGTH_SHORT).show();
					mHandler.sendEmptyMessage(LIST_LOAD_START);
				}
			})
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			})
			.create();
		mAlertDialog.show();
	}
	
	/**
	 * Only removes the database row, because the file was already found missing before this dialog
	 * opened.
	 */
	private void showItemErrorDialog(){
		if(mAlertDialog != null) mAlertDialog = null;
		
		mAlertDialog = (new AlertDialog.Builder(this))
			.setTitle("Error")
			.setCancelable(false)
			.setMessage(
					"File:\n" + 
					mItem.getFilePath() + "\n" +
					" was not found." + "\n" +
					"Delete it from the list." 
					)
			.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which){
					// DBから削除
					mDataDAO.deleteById(mItem.getId());
					mHandler.sendEmptyMessage(LIST_LOAD_START);
				}
			})
			.create();
		mAlertDialog.show();
	}
	
	/**
	 * Retitling is allowed only while nothing plays or is paused, because the file is renamed on
	 * disk.
	 */
	private void showTitleDialog(){
		if(mDialog != null) mDialog = null;
    	 
		if(isPlaying == false && isPausing == false){
			mDialog = new Dialog(this);
			mDialog.setContentView(R.layout.dialog_edit_title);
			mDialog.setTitle("Edit title");
			
			final EditText editTitle = (EditText) mDialog.findViewById(R.id.edit_dialog_edit_tile);
			editTitle.setText(mItem.getTitle());
			
			final Button buttonOK = (Button) mDialog.findViewById(R.id.button_dialog_edit_title_ok);
			buttonOK.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {      //OKボタン押下時の処理
					final String title = editTitle.getText().toString();
					if(title != null && !title.equals("")){
					   // Rejects any title containing a dot, any of \ / : * ? < > " |, or a
					   // leading space: "take 2" passes, while "take.2" and " take" fail.
					   String regex = "^.*[.]|.*[\\\\/:*?<>\"|]|^ ";
					   Pattern p = Pattern.compile(regex);
					   Matcher m = p.matcher(title);
					   if(m.find()){
						   Toast.makeText(mContext, "\\/:*?\"<>| These cannot be used.", Toast.LENGTH_SHORT).show();
					   }else{
						    File file = new File(mItem.getFilePath());
							String path = file.getParent();
							File newFile = null;
							
							// The new path keeps the directory; every format other than WAVE gets
							// ".3gp".
							if(mItem.getFileFormat().equals("WAVE")){
								newFile = new File(path + "/" + title + ".wav");
							}else{
								newFile = new File(path + "/" + title + ".3gp");
							}
							
							if(newFile == null){
								mDialog.dismiss();
							}else if(newFile.exists()){
								if(!newFile.getPath().equals(mItem.getFilePath())){
									Toast.makeText(mContext, "The same title already exists.", Toast.LENGTH_SHORT).show();
								}else{
									mDialog.dismiss();
								}
							}else{
								try {
									if(!file.renameTo(newFile)) return;
								} catch (Exception e) {
									return;
								}
								// The row is updated with the new title and path only after the
								// rename succeeded, so the list and the file stay paired.
								mItem.setTitle(title);
								mItem.setFilePath(newFile.getPath());
								mDataDAO.update(mItem);
								
								// The pane shows the renamed row when nothing is loaded or when it
								// is the loaded row.
								if(mPlayItem == null){
									mMediaId = mItem.getId();
									setMediaPlayerPrepare(mMediaId);
								}
								
								if(mPlayItem != null){
									if(mPlayItem.getId() == mItem.getId()){
										setMediaPlayerPrepare(mItem.getId());
									}
								}
								
								mHandler.sendEmptyMessage(LIST_LOAD_START);
								mDialog.dismiss();
							}
						}
					}else{
						Toast.makeText(mContext, "Title wav null", Toast.LENGTH_SHORT).show();
					}
				}
			});
			
			Button buttonCancel = (Button) mDialog.findViewById(R.id.button_dialog_edit_title_cancel);
			buttonCancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					mDialog.dismiss();
				}
			});
			mDialog.show();
		}else{
			Toast.makeText(mContext, "Don't edit while playback", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Binds by action with flags 0, which connects only to a service that is already running and
	 * does not create one.
	 */
	private void bind(){
		final Intent intent =
		    new Intent("com.cyravo.waverec16.lite.IPCMRecorderService");
		intent.setPackage(getPackageName());
		mServiceContext.bindService(intent, mConn, 0);
	}
	
	/**
	 * Releases the binding made in onStart, connected or not; when connected the listener is
	 * removed first so no callbacks target this screen afterwards.
	 */
	private void unbind(){
		if (mPlayer != null){
			try {
				mPlayer.removeListener(mPlayerListener);
			} catch (RemoteException e) {
			}
		}
		mServiceContext.unbindService(mConn);
	}
	
	/**
	 * Shows a row in the player pane without starting it: title, play icon, zero progress and
	 * total time; a missing row clears the pane. Here getTime() is whole seconds, as stored by
	 * checkWaveFile, unlike the milliseconds used elsewhere: 3725 gives "01:02:05". Widgets may
	 * still be null before initLayouts.
	 */
	public void setMediaPlayerPrepare(int id){
		DBData item = mDataDAO.findById(id);
		if(item == null){
			if(mTextTitle != null) mTextTitle.setText("");
			if(mBtnPlay != null) mBtnPlay.setBackgroundResource(R.drawable.btn_play_selector);
			if(mSeekBar != null) mSeekBar.setProgress(0);
			if(mTextEndTime != null) mTextEndTime.setText("00:00:00");
		}else{
			if(mTextTitle != null) mTextTitle.setText(item.getTitle());
			if(mBtnPlay != null) mBtnPlay.setBackgroundResource(R.drawable.btn_play_selector);
			if(mSeekBar != null) mSeekBar.setProgress(0);
			if(mTextEndTime != null){
				int second = item.getTime() % 60 ;
				int minute = (item.getTime() / 60) % 60 ;
				int hour = (item.getTime() / 60) / 60 ;
				mTextEndTime.setText(String.format("%02d:%02d:%02d", hour,minute,second));
			}
		}
	}
	
	/**
	 * Splits the measured root height into list, player and ad panes, then fills the player pane.
	 * It must run only once, because the dp heights are overwritten with pixel values in place.
	 * For example, an 800 px root at density 1.5 gives ads 75, player 150 and list 575.
	 */
	private void initLayouts(){
		mHeightAdsLayout = (int) (mHeightAdsLayout * mScale);
		mHeightPlayLayout = (int) (mHeightPlayLayout * mScale);
		mHeightListLayout = mHeight - mHeightPlayLayout - mHeightAdsLayout;
		
		mListLayout = new LinearLayout(mContext);
		mListLayout.setLayoutParams(new ViewGroup.LayoutParams(FP,mHeightListLayout));
		
		mPlayLayout = new LinearLayout(mContext);
		mPlayLayout.setLayoutParams(new ViewGroup.LayoutParams(FP,mHeightPlayLayout));
		mPlayLayout.setOrientation(LinearLayout.VERTICAL);
		mPlayLayout.setBackgroundColor(Color.CYAN);
		
		mAdsLayout = new LinearLayout(mContext);
		mAdsLayout.setLayoutParams(new ViewGroup.LayoutParams(FP,mHeightAdsLayout));
		mAdsLayout.setBackgroundColor(Color.DKGRAY);
		mAdsLayout.setGravity(Gravity.BOTTOM);
		
		// The ad view requests its first ad as soon as it is built.
		AdView adView = new AdView(this);
		adView.setVisibility(View.VISIBLE);
		adView.requestFreshAd();
		adView.setLayoutParams(new ViewGroup.LayoutParams(FP,WP));
		mAdsLayout.addView(adView);
		
		mRootLayout.addView(mListLayout, new ViewGroup.LayoutParams(FP,mHeightListLayout));
		mRootLayout.addView(mPlayLayout, new ViewGroup.LayoutParams(FP,mHeightPlayLayout));
		mRootLayout.addView(mAdsLayout, new ViewGroup.LayoutParams(FP,mHeightAdsLayout));
		
		// レイアウト設定
		int bW = 0,bH = 0,font = 0,pW = 0 , sB = 0 , pT = 0;
		if(mScale > 1.0f){
			bW = (int) (62 * mScale);
			bH = (int) (46 * mScale);
			font = (int) (7 * mScale);
			pW = (int) (9 * mScale);
			sB = (int) (20 * mScale);
			pT = (int) (26 * mScale);
		}else{
			bW = (int) (54 * mScale);
			bH = (int) (40 * mScale);
			font = (int) (8 * mScale);
			sB = (int) (16 * mScale);
			pW = (int) (14 * mScale);
			pT = (int) (26 * mScale);
		}
		
		// 再生ボタン
		if(mBtnPlay != null) mBtnPlay = null;
		mBtnPlay = new Button(mContext);
		mBtnPlay.setBackgroundResource(R.drawable.btn_play_selector);
		mBtnPlay.setOnClickListener(clickBtnPlay);
		if(isPlaying) mBtnPlay.setBackgroundResource(R.drawable.btn_playpause_selector);
		
		// 前ボタン
		if(mBtnPrev != null) mBtnPrev = null;
		mBtnPrev = new Button(mContext);
		mBtnPrev.setBackgroundResource(R.drawable.btn_playback_selector);
		mBtnPrev.setOnClickListener(clickBtnPrev);
		
		// 次ボタン
		if(mBtnNext != null) mBtnNext = null;
		mBtnNext = new Button(mContext);
		mBtnNext.setBackgroundResource(R.drawable.btn_playnext_selector);
		mBtnNext.setOnClickListener(clickBtnNext);
		
		// スタートタイムテキスト
		mTextStartTime = new TextView(mContext);
		mTextStartTime.setText("00:00:00");
		mTextStartTime.setTextSize(font);
		mTextStartTime.setTextColor(Color.WHITE);
		mTextStartTime.setPadding(0, pT, pW, 0);
		
		// 終了タイムテキスト
		mTextEndTime = new TextView(mContext);
		mTextEndTime.setText("00:00:00");
		mTextEndTime.setTextSize(font);
		mTextEndTime.setTextColor(Color.WHITE);
		mTextEndTime.setPadding(pW, pT, 0, 0);
		
		//タイトルテキスト
		mTextTitle = new TextView(mContext);
		mTextTitle.setTextSize(font);
		mTextTitle.setTextColor(Color.WHITE);
		mTextTitle.setPadding(pW, 0, 0, 0);
		if((isPlaying || isPausing) && mPlayItem != null)  mTextTitle.setText(mPlayItem.getTitle());
			
		// シークバー
		mSeekBar = new SeekBar(mContext);
		mSeekBar.setPadding(sB, 0, sB, 0);
		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener () {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if(fromUser && canSeek){
					try {
						mPlayer.onProgressChanged(progress);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
			public void onStartTrackingTouch(SeekBar seekBar) { }
			public void onStopTrackingTouch(SeekBar seekBar) { }
		});
		
		if(isPlaying || isPausing){
			mSeekBar.setMax(mMediaDuration);
			int tick = mMediaDuration / 1000;
			int second = tick % 60 ;
			int minute = (tick / 60) % 60 ;
			int hour = (tick / 60) / 60 ;
			mTextEndTime.setText(String.format("%02d:%02d:%02d", hour,minute,second));
			mSeekBar.setProgress(mCurrentPosition);
		}
		
		LinearLayout LinearLayout1 = new LinearLayout(mContext);
		LinearLayout1.setGravity(Gravity.CENTER);
		LinearLayout1.setBackgroundColor(Color.DKGRAY);
		LinearLayout LinearLayout2 = new LinearLayout(mContext);
		LinearLayout2.setGravity(Gravity.CENTER);
		LinearLayout2.setBackgroundColor(Color.DKGRAY);
		LinearLayout LinearLayout3 = new LinearLayout(mContext);
		LinearLayout3.setBackgroundColor(Color.DKGRAY);

		LinearLayout1.addView(mTextStartTime,new ViewGroup.LayoutParams(WP,WP));
		LinearLayout1.addView(mBtnPrev,new ViewGroup.LayoutParams(bW,bH));
		LinearLayout1.addView(mBtnPlay,new ViewGroup.LayoutParams(bW,bH));
		LinearLayout1.addView(mBtnNext,new ViewGroup.LayoutParams(bW,bH));
		LinearLayout1.addView(mTextEndTime,new ViewGroup.LayoutParams(WP,WP));
		
		if(isPlaying || isPausing){
			DBData data = mDataDAO.findById(mMediaId);
			if(data != null) mTextTitle.setText(data.getTitle());
		}
		LinearLayout3.addView(mTextTitle,new ViewGroup.LayoutParams(FP,WP));
		LinearLayout2.addView(mSeekBar,new ViewGroup.LayoutParams(FP,WP));
		
		mPlayLayout.addView(LinearLayout3,new ViewGroup.LayoutParams(FP,WP));
		mPlayLayout.addView(LinearLayout1,new ViewGroup.LayoutParams(FP,WP));
		mPlayLayout.addView(LinearLayout2,new ViewGroup.LayoutParams(FP,FP));
	}
	
	/**
	 * A press of the back key is consumed and opens the exit dialog instead of closing the screen;
	 * other keys and all key releases get the default handling.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean result = true;
		final int action = event.getAction();
		final int keyCode = event.getKeyCode();
		if (action == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				showCloseDialog();
				break;
			default:
				result = super.dispatchKeyEvent(event);
			}
		} else {
			result = super.dispatchKeyEvent(event);
		}
		return result;
	}
	
	/**
	 * Picks the exit prompt from the service state; with no service both values act as 0. State 1
	 * offers to keep recording in the background and only finishes; state 2 calls stop() and then
	 * stops the service. Otherwise a playing player offers to keep playing, and any other case
	 * stops the service and finishes.
	 */
	public void showCloseDialog(){
		if(mCloseDialog != null) mCloseDialog = null;
		// Stays -1 if the remote call fails, so no state branch matches and the media status
		// decides.
		int ret = -1;
		int mpRet = 0;
		if(mPlayer != null){
			try {
				ret = mPlayer.isState();
				mpRet = mPlayer.isMediaPlayerStatus();
			} catch (RemoteException e) {
			    e.printStackTrace();
			}
		}else{
			ret = PCMRecorder.PCMRECORDER_STATE_STOP;
		}
		
		if(ret == PCMRecorder.PCMRECORDER_STATE_RECORDING){
			mCloseDialog = new AlertDialog.Builder(this)
			.setTitle("Confirm")
			.setMessage("Do you keep recording by the background ?")
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int which) {
					finish();
				}
			})
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int which) {
				}
			}).create();
			mCloseDialog.show();
		}else if(ret == PCMRecorder.PCMRECORDER_STATE_PAUSING){
			mCloseDialog = new AlertDialog.Builder(this)
			.setTitle("Confirm")
			.setMessage("Exit ?")
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int which) {
					if(mPlayer != null){
						try {
							mPlayer.stop();
						} catch (RemoteException e) {
						    e.printStackTrace();
					    }
				    }
					exeStopService();
					finish();
				}
			})
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int which) {
				}
			}).create();
			mCloseDialog.show();
		}else if(mpRet == MEDIAPLAYER_STATUS_PLAYING){
			mCloseDialog = new AlertDialog.Builder(this)
			.setTitle("Confirm")
			.setMessage("Do you keep playing by the background ?")
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int which) {
					finish();
				}
			})
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int which) {
				}
			}).create();
			mCloseDialog.show();
		}else{
			mCloseDialog = new AlertDialog.Builder(this)
			.setTitle("Confirm")
			.setMessage("Exit ?")
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int which) {
					exeStopService();
					finish();
				}
			})
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int which) {
				}
			}).create();
			mCloseDialog.show();
		}
	}
	
	/**
	 * Removes the listener and drops the reference before stopping the service, so later mPlayer
	 * checks treat it as gone.
	 */
	private void exeStopService(){
		if(mPlayer != null){
			try {
				mPlayer.removeListener(mPlayerListener);
			} catch (RemoteException e) {}
			mPlayer = null;
		}
		
		final Intent intent = new Intent(this, RecorderService.class);
		stopService(intent);
	}
	
}
