package com.cyravo.waverec16.lite;

import com.cyravo.waverec16.lite.IPCMRecorderServiceListener;

interface IPCMRecorderService {
	void stop();
	void addListener(IPCMRecorderServiceListener listener);
	void removeListener(IPCMRecorderServiceListener listener);
	int isState();
	int isFileFormat();
	void StartOrPause();
	int isMAX();
	int getMediaPlayerDuration();
	void releaseMediaPlayer();
	void startPlayback(int id);
	void stopPlayer();
	void onProgressChanged(int progress);
	int isMediaPlayerStatus();
	int getMediaPlayerId();
	int getMediaPlayerCurrentPosition();
}
