/*
 * Constant codes for recorder initialisation and its success or failure messages.
 */
package com.cyravo.waverec16.lite;

public class Param {

	//録音の初期設定
	public static final int PCMRECORDER_INIT_SUCCESS = 1;
	
	public static final int MESSAGE_INIT_SUCCESS = 1;
	public static final int MESSAGE_INIT_FAIL = -1;
}
