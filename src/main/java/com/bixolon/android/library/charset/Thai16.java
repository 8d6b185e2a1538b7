/*
 * Printer page Thai16, coded through JDK TIS-620, as Thai11, 14, 18 and 42 are.
 */
package com.bixolon.android.library.charset;

/**
 * Thai character code 16.
 */
public class Thai16 extends CodePage {
	public Thai16() {
		super("Thai16", "TIS-620");
	}
}
