/*
 * Printer code page Windows1253, encoded and decoded through JDK charset windows-1253.
 */
package com.bixolon.android.library.charset;

/**
 * Windows code page 1253.
 */
public class Windows1253 extends CodePage {
	public Windows1253() {
		super("Windows1253", "windows-1253");
	}
}
