/*
 * Callback hooks with empty bodies for prepare, start, success and error events.
 */
package com.cyravo.waverec16.lite;

public class PCMRecorderListener {

		public void onPrepareError() {
			
		}
		
		public void onPrepare() {
	
		}
	
		public void onRecordingStart() {
			
		}
		
		public void onRecordingSuccess() {
			
		}
		
		public void onRecordingError() {
			
		}
}
