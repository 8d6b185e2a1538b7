/*
 * Printer code page Cp857, encoded and decoded through JDK charset IBM857.
 */
package com.bixolon.android.library.charset;

/**
 * Turkish DOS.
 */
public class Cp857 extends CodePage {
	public Cp857() {
		super("Cp857", "IBM857");
	}
}
