/*
 * Printer code page Katakana, encoded and decoded through JDK charset JIS_X0201.
 */
package com.bixolon.android.library.charset;

/**
 * Katakana.
 */
public class Katakana extends CodePage {
	public Katakana() {
		super("Katakana", "JIS_X0201");
	}
}
