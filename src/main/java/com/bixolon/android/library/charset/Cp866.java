/*
 * Printer code page Cp866, encoded and decoded through JDK charset IBM866.
 */
package com.bixolon.android.library.charset;

/**
 * Russian.
 */
public class Cp866 extends CodePage {
	public Cp866() {
		super("Cp866", "IBM866");
	}
}
