/*
 * Printer code page Cp858, encoded and decoded through JDK charset IBM00858.
 */
package com.bixolon.android.library.charset;

/**
 * Western Europe DOS.
 */
public class Cp858 extends CodePage {
	public Cp858() {
		super("Cp858", "IBM00858");
	}
}
