package com.bixolon.android.library.charset;

import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

/**
 * A printer code page: encodes and decodes through the JDK charset that holds the same table.
 */
abstract class CodePage extends Charset {
	private final Charset mPage;

	CodePage(String name, String jdkName) {
		super(name, null);
		mPage = Charset.forName(jdkName);
	}

	@Override
	public boolean contains(Charset cs) {
		return mPage.contains(cs);
	}

	@Override
	public CharsetDecoder newDecoder() {
		return mPage.newDecoder();
	}

	@Override
	public CharsetEncoder newEncoder() {
		return mPage.newEncoder();
	}
}
