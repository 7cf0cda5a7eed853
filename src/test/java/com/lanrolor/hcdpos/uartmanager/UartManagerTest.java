/*
 * Opens one end of a socat pseudo-terminal pair through UartManager and uses the other end as the
 * device. It checks data in both directions, the line settings each initUart form applies as stty
 * reports them, and the refusals before init, after deinit and for a missing port.
 */
package com.lanrolor.hcdpos.uartmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A socat pseudo-terminal pair stands for the serial device: the library opens one end, the test the other. */
@RunWith(RobolectricTestRunner.class)
public class UartManagerTest {
	private File dir;
	private String port;
	private File device;
	private Process socat;
	private UartManager uart;

	@Before
	public void startPtyPair() throws Exception {
		dir = Files.createTempDirectory("uart").toFile();
		port = new File(dir, "port").getPath();
		device = new File(dir, "device");
		socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + port, "pty,raw,echo=0,link=" + device)
				.redirectErrorStream(true).start();
		// socat creates the links asynchronously; this waits up to 100 × 50 ms = 5 s for both
		// before the test opens them.
		for (int i = 0; i < 100 && !(new File(port).exists() && device.exists()); i++) {
			Thread.sleep(50);
		}
		uart = new UartManager(RuntimeEnvironment.getApplication());
	}

	@After
	public void stop() throws Exception {
		// Closing the port before stopping socat keeps the library from holding a descriptor whose
		// other end is gone.
		uart.deinitUart();
		socat.destroy();
		socat.waitFor();
		new File(port).delete();
		device.delete();
		dir.delete();
	}

	private String stty() throws Exception {
		Process p = new ProcessBuilder("stty", "-F", port, "-a").redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		p.waitFor();
		return out;
	}

	private byte[] receive() throws InterruptedException {
		// receiveUartData gives null when no data is waiting, so this polls up to 100 × 20 ms = 2
		// s.
		for (int i = 0; i < 100; i++) {
			byte[] data = uart.receiveUartData();
			if (data != null) {
				return data;
			}
			Thread.sleep(20);
		}
		return null;
	}

	@Test
	public void sendsReceivesClosesAndOpensAgain() throws Exception {
		assertTrue(uart.initUart(port, 115200));
		assertNull(uart.receiveUartData());

		byte[] command = {0x1b, 0x40, 0x00, (byte) 0xff};
		assertTrue(uart.sendUartData(command));
		try (FileInputStream in = new FileInputStream(device)) {
			byte[] got = new byte[command.length];
			int n = 0;
			// One read may return fewer bytes than asked for, so reads repeat until all four
			// arrive.
			while (n < got.length) {
				n += in.read(got, n, got.length - n);
			}
			assertArrayEquals(command, got);
		}
		byte[] answer = "weight 1.25kg".getBytes(StandardCharsets.US_ASCII);
		try (FileOutputStream out = new FileOutputStream(device)) {
			out.write(answer);
		}
		assertArrayEquals(answer, receive());

		uart.deinitUart();
		assertFalse(uart.sendUartData(command));
		// After deinit, send fails and receive gives null, and a new initUart at another speed
		// opens the port again.
		assertNull(uart.receiveUartData());
		assertTrue(uart.initUart(port, 9600));
		assertTrue(uart.sendUartData(command));
	}

	/** A pseudo-terminal shows speed, stop bits and flow control; Linux keeps it at cs8 without parity. */
	@Test
	public void eachInitFormAppliesItsSettingsAndASecondInitKeepsThePort() throws Exception {
		assertTrue(uart.initUart(port, 19200, 2, 2, 7));
		String settings = stty();
		// This five-argument form sets 19200 baud and two stop bits.
		assertTrue(settings, settings.contains("speed 19200 baud") && settings.contains(" cstopb"));

		assertTrue(uart.initUart(port, 4800));
		// A second initUart while the port is open returns true but keeps the 19200 settings and
		// ignores 4800.
		assertTrue(stty().contains("speed 19200 baud"));
		uart.deinitUart();

		assertTrue(uart.initUart(port, 57600, 1, 1, 8, 1));
		settings = stty();
		// The six-argument form, with 1 in the last place, turns on RTS/CTS flow control and sets
		// one stop bit.
		assertTrue(settings, settings.contains("speed 57600 baud") && settings.contains(" -cstopb")
				&& settings.contains(" crtscts"));
		uart.deinitUart();

		assertTrue(uart.initUart(port, 9600));
		settings = stty();
		// The two-argument form leaves hardware flow control off.
		assertTrue(settings, settings.contains("speed 9600 baud") && settings.contains(" -crtscts"));
	}

	@Test
	public void mistakesItChecks() throws IOException {
		assertFalse(uart.sendUartData(new byte[] {1}));
		assertNull(uart.receiveUartData());
		// A port path that does not exist makes initUart return false, and sending still fails
		// afterward.
		assertFalse(uart.initUart(new File(dir, "no-such-port").getPath(), 9600));
		assertFalse(uart.sendUartData(new byte[] {1}));
	}
}
