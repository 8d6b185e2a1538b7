/*
 * Printer code page Cp864, encoded and decoded through JDK charset IBM864.
 */
package com.bixolon.android.library.charset;

/**
 * Arabic.
 */
public class Cp864 extends CodePage {
	public Cp864() {
		super("Cp864", "IBM864");
	}
}
