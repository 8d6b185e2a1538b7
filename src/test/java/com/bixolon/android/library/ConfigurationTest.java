package com.bixolon.android.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ConfigurationTest extends PrinterTestBase {

	@Test
	public void getAndSetConfigurationOverPort3318() throws Exception {
		printer.listenConfiguration(3318);
		assertEquals(0, connect());
		String[] values = new String[2];
		assertEquals(0, service.GetConfiguration(values));
		assertArrayEquals(new String[] { "StandInPrinter", "standin" }, values);
		// the request ends in its checksum, low byte first
		assertReceived(new byte[] { '_', '_', '[', 'I', '_', 'F', ']', '_', '_', '[', 'I', 'F', '_', '_', 'G', 'E', 'T', ']',
				(byte) 0xe5, 0x0d });

		assertEquals(0, service.SetConfiguration(new String[] { "Kitchen", "cafe-wifi" }));
		assertEquals(0, service.GetConfiguration(values));
		assertArrayEquals(new String[] { "Kitchen", "cafe-wifi" }, values);
		assertEquals(201, service.SetConfiguration(new String[] { "only a name" }));
	}

	@Test
	public void thermalModelsHaveNoNetworkSettings() {
		printer.model = "SRP-350";
		assertEquals(0, connect());
		assertEquals(103, service.GetConfiguration(new String[2]));
		assertEquals(103, service.SetConfiguration(new String[] { "a", "b" }));
	}
}
