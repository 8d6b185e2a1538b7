/*
 * Printer page Thai14, coded through JDK TIS-620, as Thai11, 16, 18 and 42 are.
 */
package com.bixolon.android.library.charset;

/**
 * Thai character code 14.
 */
public class Thai14 extends CodePage {
	public Thai14() {
		super("Thai14", "TIS-620");
	}
}
