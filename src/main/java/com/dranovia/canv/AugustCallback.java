/*
 * Wraps the caller's AugustInterface so AugustActivity can report a finished login with user id
 * and member type.
 */
package com.dranovia.canv;

public class AugustCallback {
	private AugustInterface successCallback;      //事件觸發後的動作
	
	public AugustCallback(AugustInterface callbackEvent) {
		successCallback = callbackEvent;
	}
	
	public void doWork(String userId, String memberType) {
		successCallback.callbackMethod(userId,memberType);
	}
	
}
