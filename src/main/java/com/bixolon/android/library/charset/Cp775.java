/*
 * Printer code page Cp775, encoded and decoded through JDK charset IBM775.
 */
package com.bixolon.android.library.charset;

/**
 * Baltic DOS.
 */
public class Cp775 extends CodePage {
	public Cp775() {
		super("Cp775", "IBM775");
	}
}
