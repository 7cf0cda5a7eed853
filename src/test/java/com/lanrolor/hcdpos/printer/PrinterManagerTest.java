/*
 * Binds a PrinterManager to a service object registered with Robolectric under the printer
 * service's intent. The service object records each forwarded call and returns values the test
 * sets. The tests cover each group of calls while attached, the fallback values when binding
 * fails, and a bind that never connects. The static support checks are read from system
 * properties, which ShadowSystemProperties overrides.
 */
package com.lanrolor.hcdpos.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.lanrolor.hcdprinterservice.PrinterServiceStandIn;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowSystemProperties;

/** The main looper runs on its own thread, as on a device, while ensurePrinterManagerAttached waits. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class PrinterManagerTest {
	/**
	 * The action and package must match the intent the manager binds with, or the registered
	 * service is never handed over.
	 */
	private static final String ACTION = "com.lanrolor.hcdprinterservice.AIDL_SERVICE";
	private static final String PACKAGE = "com.lanrolor.hcdprinterservice";

	private Application app;
	private PrinterServiceStandIn service;
	private PrinterManager printer;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		service = new PrinterServiceStandIn();
		printer = new PrinterManager(app);
	}

	private PrinterManager attached() {
		Intent intent = new Intent(ACTION).setPackage(PACKAGE);
		// The component name is arbitrary; Robolectric only needs some value to report on connect.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(PACKAGE, PACKAGE + ".PrinterService"), service);
		// a running service app connects at once; ensurePrinterManagerAttached's wait is bounded
		shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true);
		// With this off, detach alone must clear the manager's ready state, since no disconnect
		// callback arrives.
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
		assertTrue(printer.ensurePrinterManagerAttached());
		return printer;
	}

	@Test
	public void attachesToThePrinterServiceAndDetaches() {
		attached();
		assertTrue(printer.isServiceReady());
		// attach after a successful ensure still returns true.
		assertTrue(printer.attach());

		printer.detach();
		assertFalse(printer.isServiceReady());
		assertFalse(printer.doPrint(new byte[] {1}));
		// The print after detach never reaches the service.
		assertTrue(service.printCalls.isEmpty());
		// a second detach and a new attach both work
		printer.detach();
		// After a repeated detach the manager can still bind again, so detach keeps no state that
		// blocks this.
		assertTrue(printer.ensurePrinterManagerAttached());
	}

	@Test
	public void eachPrintCallHandsItsBytesToTheService() {
		attached();
		byte[] text = "Total 12.50\n".getBytes(StandardCharsets.UTF_8);
		byte[] utf8 = "Café 3 €\n".getBytes(StandardCharsets.UTF_8);
		byte[] bmp = {0x42, 0x4d, 0, (byte) 0xff};

		assertTrue(printer.doPrint(text));
		assertTrue(printer.doPrintNew(text));
		assertTrue(printer.doPrintUTF8(utf8));
		assertTrue(printer.doPrintUTF8New(utf8));
		assertTrue(printer.doPrintUTF8NewFlag(3, utf8));
		assertTrue(printer.doPrintBmp(bmp));
		assertTrue(printer.doUsartTest(new byte[] {0x10, 0x04}));

		// Calls are logged in call order, with the flag appended for the flag variant. printedData
		// lines up with that log, so index 4 holds the doPrintUTF8NewFlag bytes and index 5 the
		// bitmap.
		assertEquals(Arrays.asList("doPrint", "doPrintNew", "doPrintUTF8", "doPrintUTF8New",
				"doPrintUTF8NewFlag 3", "doPrintBmp", "doUsartTest"), service.printCalls);
		assertArrayEquals(text, service.printedData.get(0));
		assertArrayEquals(utf8, service.printedData.get(4));
		assertArrayEquals(bmp, service.printedData.get(5));
	}

	@Test
	public void cashBoxBuzzerAndSpeaker() {
		attached();
		assertTrue(printer.openCashBox(2));
		assertTrue(printer.openBuzzer(3, true, 200, 50));
		assertEquals(1, printer.getBuzzerEnable());

		assertTrue(printer.setBuzzerEnable(false));
		assertEquals(0, printer.getBuzzerEnable());
		// Once the buzzer is disabled, openBuzzer returns false, and the refused call leaves no
		// entry in requests.
		assertFalse(printer.openBuzzer(1, false, 100, 0));

		assertTrue(printer.setSpeakIO(true));
		assertTrue(service.speakIO);
		// Only cash box and buzzer actions are logged here; the speaker state is checked through
		// its own field.
		assertEquals(Arrays.asList("openCashBox 2", "openBuzzer 3 true 200 50"), service.requests);
	}

	@Test
	public void mcuStatusReadyAndIdentity() {
		attached();
		service.mcuChipID = 0x4130;
		service.normalMCUChipID = 0x4131;
		service.mcuVersion = 0x0105;
		service.mcuFlashSize = 65536L;

		printer.setMCUStatus(10);
		assertEquals(10, printer.getMCUStatus());
		// Status 10 passes the update-fail check and fails the normal check; status 1 passes the
		// normal check.
		assertTrue(printer.isMCUStatusMCUUpdateFail(printer.getMCUStatus()));
		assertFalse(printer.isMCUStatusNormal(printer.getMCUStatus()));
		printer.setMCUStatus(1);
		assertTrue(printer.isMCUStatusNormal(printer.getMCUStatus()));

		assertTrue(printer.setMCUReady(true));
		assertTrue(printer.getMCUReady());
		assertEquals(0x4130, printer.getMCUChipID());
		assertEquals(0x4131, printer.getNormalMCUChipID());
		assertEquals(0x0105, printer.getMCUVersion());
		assertEquals(65536L, printer.getMCUFlashSize());
		assertTrue(printer.verifyMCUMagicNumber());
		assertTrue(printer.checkMCUFileNameVersion());
		assertTrue(printer.checkMCUFlashIntegrity());
		assertTrue(printer.doMCUCheckAndUpdate(true));
		// Among the MCU calls, only doMCUCheckAndUpdate is logged as a request; the others just
		// read or set fields.
		assertEquals(Arrays.asList("doMCUCheckAndUpdate true"), service.requests);
	}

	@Test
	public void printerStatusAndSettings() {
		attached();
		service.printerStatus = 4;
		service.bufferSize = 2048;
		service.dockHWVersion = 2;
		service.feedKeyValue = 1;
		service.heaterTemperature = 45;
		service.vendorAndVersion = "vendor 1.2";

		assertEquals(4, printer.getPrinterStatus());
		// With printer status 4 the cutter status reads false, while with no service it falls back
		// to true.
		assertFalse(printer.getPrinterCutterStatus());
		assertEquals(2048, printer.getPrinterBufferSize());
		assertEquals(2, printer.getDockHWVersion());
		assertEquals(1, printer.getFeedKeyValue());
		assertEquals(45, printer.getPrinterHeaterTemperature());
		assertEquals("vendor 1.2", printer.getPrinterVendorAndVersion());
		assertTrue(printer.checkPrinterCutter());

		assertTrue(printer.setFeedKeyEnable(true));
		assertTrue(service.feedKeyEnabled);
		assertEquals(5, printer.doCutterStep(true, 5));
		// The expected values trace a running count: true with 5 gives 5, then false with 2 gives
		// 3.
		assertEquals(3, printer.doCutterStep(false, 2));
		assertEquals(0, printer.doCommonSetting(7, 30));
		// The expected values give the key's previous value: 0 before anything is stored, then the
		// 30 set by the first call.
		assertEquals(30, printer.doCommonSetting(7, 40));

		PrinterExtraData extra = printer.getPrinterExtraData();
		assertNotNull(extra);
		assertTrue(printer.resetPrinterExtraData());
		// After a reset the service hands out a new object, not the one fetched before.
		assertNotSame(extra, printer.getPrinterExtraData());
	}

	@Test
	public void withoutThePrinterServiceEveryCallGivesItsFallback() {
		// Binding to this action now fails, so every call below must give its fallback value
		// rather than throw.
		shadowOf(app).declareActionUnbindable(ACTION);

		assertFalse(printer.attach());
		assertFalse(printer.ensurePrinterManagerAttached());
		assertFalse(printer.isServiceReady());
		// detach without a binding must not throw.
		printer.detach();

		assertFalse(printer.doPrint(new byte[] {1}));
		assertFalse(printer.openCashBox(0));
		assertFalse(printer.setMCUReady(true));
		// setMCUStatus does nothing without the service, so the read gives -1 and not the 1 passed
		// in.
		printer.setMCUStatus(1);
		assertEquals(-1, printer.getMCUStatus());
		assertEquals(-1L, printer.getMCUFlashSize());
		assertEquals("", printer.getPrinterVendorAndVersion());
		assertNull(printer.getPrinterExtraData());
		assertTrue(printer.getPrinterCutterStatus());
	}

	@Test
	public void aBindThatNeverDeliversTheServiceGivesUp() throws Exception {
		// nothing answers the intent: the bind is accepted, but no service arrives
		FutureTask<Boolean> ensure = new FutureTask<Boolean>(printer::ensurePrinterManagerAttached);
		Thread waiting = new Thread(ensure);
		waiting.setDaemon(true);
		waiting.start();
		assertFalse(ensure.get(30, TimeUnit.SECONDS));
		assertFalse(printer.isServiceReady());
	}

	@Test
	public void supportFollowsTheMCUTtyAndPaperSizeProperties() {
		// Without the mcu_tty property, isSupport is false because the node string is empty.
		assertFalse(PrinterManager.isSupport());
		ShadowSystemProperties.override("ro.rk.hw.mcu_tty", "/dev/ttyS3");
		assertTrue(PrinterManager.isSupport());

		assertFalse(PrinterManager.is58Printer());
		ShadowSystemProperties.override("ro.rk.hw.printer_size", "80");
		// Any printer_size other than "58", including no value at all, gives false.
		assertFalse(PrinterManager.is58Printer());
		ShadowSystemProperties.override("ro.rk.hw.printer_size", "58");
		assertTrue(PrinterManager.is58Printer());
	}
}
