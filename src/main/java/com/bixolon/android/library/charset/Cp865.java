/*
 * Printer code page Cp865, encoded and decoded through JDK charset IBM865.
 */
package com.bixolon.android.library.charset;

/**
 * Nordic.
 */
public class Cp865 extends CodePage {
	public Cp865() {
		super("Cp865", "IBM865");
	}
}
