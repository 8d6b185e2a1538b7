/*
 * Printer page Thai18, coded through JDK TIS-620, as Thai11, 14, 16 and 42 are.
 */
package com.bixolon.android.library.charset;

/**
 * Thai character code 18.
 */
public class Thai18 extends CodePage {
	public Thai18() {
		super("Thai18", "TIS-620");
	}
}
