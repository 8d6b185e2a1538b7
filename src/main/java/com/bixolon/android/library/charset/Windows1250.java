/*
 * Printer code page Windows1250, encoded and decoded through JDK charset windows-1250.
 */
package com.bixolon.android.library.charset;

/**
 * Windows code page 1250.
 */
public class Windows1250 extends CodePage {
	public Windows1250() {
		super("Windows1250", "windows-1250");
	}
}
