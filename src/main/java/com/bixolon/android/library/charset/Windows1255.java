/*
 * Printer code page Windows1255, encoded and decoded through JDK charset windows-1255.
 */
package com.bixolon.android.library.charset;

/**
 * Windows code page 1255.
 */
public class Windows1255 extends CodePage {
	public Windows1255() {
		super("Windows1255", "windows-1255");
	}
}
