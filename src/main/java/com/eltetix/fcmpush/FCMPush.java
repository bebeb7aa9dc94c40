/*
 * Keeps one shared context for push handling to read; it may be null.
 */
package com.eltetix.fcmpush;

import android.content.Context;

public class FCMPush {
	public static Context context = null;   // 遊戲的 Activity，點選通知時開啟
}
