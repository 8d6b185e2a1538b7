/*
 * Printer code page Cp852, encoded and decoded through JDK charset IBM852.
 */
package com.bixolon.android.library.charset;

/**
 * Eastern Europe.
 */
public class Cp852 extends CodePage {
	public Cp852() {
		super("Cp852", "IBM852");
	}
}
