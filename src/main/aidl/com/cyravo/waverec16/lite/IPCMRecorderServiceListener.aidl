package com.cyravo.waverec16.lite;

interface IPCMRecorderServiceListener {
	void receiveMediaPlayer(int which, int arg1);
	void receiveCountupMessage(int count);
	void receiveMessage(int msg);
	void receiveStopSuccess(int msg, int id);
}
