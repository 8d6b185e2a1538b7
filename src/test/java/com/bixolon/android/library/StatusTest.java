package com.bixolon.android.library;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StatusTest extends PrinterTestBase {

	@Test
	public void getStatusAndGetPowerStatusReadThePrinter() {
		assertEquals(0, connect());
		assertEquals(0, service.GetStatus());
		await("command: 10 04 04");
		printer.powerLevel = '2';
		assertEquals(BxlService.BXL_PWR_LOW, service.GetPowerStatus());
		await("command: 1d 49 62");
	}

	@Test
	public void getStatusMapsStatusBits() {
		assertEquals(0, connect());
		// offline bits, paper bits, result: cover open wins over error, codes merge by OR
		int[][] cases = { { 0x04, 0, 601 }, { 0x40, 0, 606 }, { 0, 0x60, 602 }, { 0x04, 0x60, 603 },
				{ 0x40, 0x60, 606 }, { 0, 0x20, 0 } };
		// 0x04 alone gives 601, 0x60 alone gives 602, and both together give 603, which is 601 |
		// 602; 0x20 by itself yields no paper code.
		for (int[] c : cases) {
			printer.offlineStatus = c[0];
			printer.paperStatus = c[1];
			assertEquals(c[2], service.GetStatus());
		}
	}

	@Test
	public void powerLevelsMapTo700To704() {
		assertEquals(0, connect());
		service.SetConnection(true);
		// Levels '0' to '4' give 700 to 704, e.g. '2' gives 702, the BXL_PWR_LOW asserted earlier;
		// '9' falls outside that range and gives BXL_STS_ERROR.
		for (int level = 0; level <= 4; level++) {
			printer.powerLevel = (char) ('0' + level);
			assertEquals(700 + level, service.GetPowerStatus());
		}
		printer.powerLevel = '9';
		assertEquals(BxlService.BXL_STS_ERROR, service.GetPowerStatus());

		// A second service connected while the model is SRP-350 gets 103 for the power query.
		printer.model = "SRP-350";
		BxlService thermal = new BxlService();
		assertEquals(0, thermal.Connect("127.0.0.1", port, 3000));
		assertEquals(103, thermal.GetPowerStatus());
	}

	@Test
	public void identityQueries() {
		assertEquals(0, connect());
		assertEquals(2002, service.GetPrinterModel());
		assertEquals("SPP-R200II", service.GetModelName());
		assertEquals("StandInPrinter", service.GetPrinterName());
		assertEquals("SN0123456789", service.GetSerialNumber());
		await("command: 1d 49 44");
	}

	@Test
	public void anUnlistedModelIsRefusedAndAskedAgain() {
		printer.model = "SRP-999";
		assertEquals(0, connect());
		assertEquals(103, service.GetPrinterModel());
		printer.model = "SPP-R300";
		assertEquals(3000, service.GetPrinterModel());
	}

	@Test
	public void changeModeAndAutoCalibrationFollowTheModel() {
		assertEquals(0, connect());
		assertEquals(0, service.ChangeMode(true));
		assertEquals(0, service.ChangeMode(false));
		assertEquals(0, service.AutoCalibration());

		printer.model = "SRP-350";
		BxlService thermal = new BxlService();
		assertEquals(0, thermal.Connect("127.0.0.1", port, 3000));
		assertEquals(103, thermal.ChangeMode(true));
		assertEquals(103, thermal.AutoCalibration());
	}
}
