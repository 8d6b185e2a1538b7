package com.bixolon.android.library;

import static org.junit.Assert.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
	@Test
	public void runs() {
		BxlService s = new BxlService();
		assertEquals(0, s.SetCharacterSet(0));
	}
}
