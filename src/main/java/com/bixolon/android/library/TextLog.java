package com.bixolon.android.library;

import android.content.Context;
import android.util.Log;

/**
 * The library's log: every line goes to android.util.Log under its tag, at the level that init()
 * set. It is ready before init() is called, so the constructors can log first.
 */
public class TextLog {
	private static final String TAG = "BXLSERVICE";
	public static final TextLog log = new TextLog();
	private static int mLevel = Log.DEBUG;

	public static void init(Context context, int level) {
		mLevel = level;
	}

	public void o(String tag, String msg) {
		Log.println(mLevel, tag, String.valueOf(msg));
	}

	public void o(String msg) {
		o(TAG, msg);
	}
}
