/*
 * Printer code page Cp928, encoded and decoded through JDK charset ISO-8859-7.
 */
package com.bixolon.android.library.charset;

/**
 * Greek.
 */
public class Cp928 extends CodePage {
	public Cp928() {
		super("Cp928", "ISO-8859-7");
	}
}
