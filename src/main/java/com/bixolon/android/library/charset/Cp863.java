/*
 * Printer code page Cp863, encoded and decoded through JDK charset IBM863.
 */
package com.bixolon.android.library.charset;

/**
 * French Canadian.
 */
public class Cp863 extends CodePage {
	public Cp863() {
		super("Cp863", "IBM863");
	}
}
