/*
 * Printer code page Cp862, encoded and decoded through JDK charset IBM862.
 */
package com.bixolon.android.library.charset;

/**
 * Hebrew.
 */
public class Cp862 extends CodePage {
	public Cp862() {
		super("Cp862", "IBM862");
	}
}
