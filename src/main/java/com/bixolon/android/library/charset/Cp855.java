/*
 * Printer code page Cp855, encoded and decoded through JDK charset IBM855.
 */
package com.bixolon.android.library.charset;

/**
 * Cyrillic DOS.
 */
public class Cp855 extends CodePage {
	public Cp855() {
		super("Cp855", "IBM855");
	}
}
