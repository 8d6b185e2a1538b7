/*
 * Printer code page Windows1256, encoded and decoded through JDK charset windows-1256.
 */
package com.bixolon.android.library.charset;

/**
 * Windows code page 1256.
 */
public class Windows1256 extends CodePage {
	public Windows1256() {
		super("Windows1256", "windows-1256");
	}
}
