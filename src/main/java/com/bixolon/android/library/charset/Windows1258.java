/*
 * Printer code page Windows1258, encoded and decoded through JDK charset windows-1258.
 */
package com.bixolon.android.library.charset;

/**
 * Windows code page 1258.
 */
public class Windows1258 extends CodePage {
	public Windows1258() {
		super("Windows1258", "windows-1258");
	}
}
