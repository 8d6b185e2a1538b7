/*
 * Printer code page Farsi, encoded and decoded through JDK charset x-IBM1098.
 */
package com.bixolon.android.library.charset;

/**
 * Farsi.
 */
public class Farsi extends CodePage {
	public Farsi() {
		super("Farsi", "x-IBM1098");
	}
}
