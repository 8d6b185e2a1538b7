/*
 * Printer code page Windows1252, encoded and decoded through JDK charset windows-1252.
 */
package com.bixolon.android.library.charset;

/**
 * Windows code page 1252.
 */
public class Windows1252 extends CodePage {
	public Windows1252() {
		super("Windows1252", "windows-1252");
	}
}
