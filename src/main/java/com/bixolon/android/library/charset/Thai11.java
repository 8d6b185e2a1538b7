/*
 * Printer page Thai11, coded through JDK TIS-620, as Thai14, 16, 18 and 42 are.
 */
package com.bixolon.android.library.charset;

/**
 * Thai character code 11.
 */
public class Thai11 extends CodePage {
	public Thai11() {
		super("Thai11", "TIS-620");
	}
}
