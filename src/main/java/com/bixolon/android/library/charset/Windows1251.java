/*
 * Printer code page Windows1251, encoded and decoded through JDK charset windows-1251.
 */
package com.bixolon.android.library.charset;

/**
 * Windows code page 1251.
 */
public class Windows1251 extends CodePage {
	public Windows1251() {
		super("Windows1251", "windows-1251");
	}
}
