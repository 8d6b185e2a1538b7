/*
 * Printer page Thai42, coded through JDK TIS-620, as Thai11, 14, 16 and 18 are.
 */
package com.bixolon.android.library.charset;

/**
 * Thai character code 42.
 */
public class Thai42 extends CodePage {
	public Thai42() {
		super("Thai42", "TIS-620");
	}
}
