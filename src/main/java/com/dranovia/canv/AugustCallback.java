package com.dranovia.canv;

public class AugustCallback {
	private AugustInterface successCallback;      //事件觸發後的動作
	
	public AugustCallback(AugustInterface eventId) {
		successCallback = eventId;
	}
	
	public void doWork(String userId, String memberType) {
		successCallback.callbackMethod(userId,memberType);
	}
	
}
