/*
 * Printer code page Windows1254, encoded and decoded through JDK charset windows-1254.
 */
package com.bixolon.android.library.charset;

/**
 * Windows code page 1254.
 */
public class Windows1254 extends CodePage {
	public Windows1254() {
		super("Windows1254", "windows-1254");
	}
}
