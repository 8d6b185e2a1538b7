/*
 * Printer code page Cp850, encoded and decoded through JDK charset IBM850.
 */
package com.bixolon.android.library.charset;

/**
 * Multilingual.
 */
public class Cp850 extends CodePage {
	public Cp850() {
		super("Cp850", "IBM850");
	}
}
