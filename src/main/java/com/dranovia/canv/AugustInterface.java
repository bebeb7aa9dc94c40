/*
 * Implemented by the caller to receive the user id and member type once login succeeds.
 */
package com.dranovia.canv;

public interface AugustInterface {
	 void callbackMethod(String userId, String memberType);   //登入成功時被觸發
}
