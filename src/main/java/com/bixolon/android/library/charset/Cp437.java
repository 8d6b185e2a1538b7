/*
 * Printer code page Cp437, encoded and decoded through JDK charset IBM437.
 */
package com.bixolon.android.library.charset;

/**
 * USA, standard Europe.
 */
public class Cp437 extends CodePage {
	public Cp437() {
		super("Cp437", "IBM437");
	}
}
