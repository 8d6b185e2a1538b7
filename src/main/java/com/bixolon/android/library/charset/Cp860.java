/*
 * Printer code page Cp860, encoded and decoded through JDK charset IBM860.
 */
package com.bixolon.android.library.charset;

/**
 * Portuguese.
 */
public class Cp860 extends CodePage {
	public Cp860() {
		super("Cp860", "IBM860");
	}
}
