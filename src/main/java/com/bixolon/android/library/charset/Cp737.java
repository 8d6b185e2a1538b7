/*
 * Printer code page Cp737, encoded and decoded through JDK charset IBM737.
 */
package com.bixolon.android.library.charset;

/**
 * Greek DOS.
 */
public class Cp737 extends CodePage {
	public Cp737() {
		super("Cp737", "IBM737");
	}
}
