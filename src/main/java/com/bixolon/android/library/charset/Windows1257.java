/*
 * Printer code page Windows1257, encoded and decoded through JDK charset windows-1257.
 */
package com.bixolon.android.library.charset;

/**
 * Windows code page 1257.
 */
public class Windows1257 extends CodePage {
	public Windows1257() {
		super("Windows1257", "windows-1257");
	}
}
