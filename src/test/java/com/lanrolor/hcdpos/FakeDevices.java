/*
 * Builds each fake device under /sys/class/fakeusb/<name> as three attribute files, then adds a
 * class symlink such as /sys/class/tty/<name> that points into that device folder, the way sysfs
 * does. Every write first passes checked, which requires the root to be a tmpfs directory. The
 * static helpers share the on-disk state with the code under test, so a test must add its devices
 * before calling that code.
 */
package com.lanrolor.hcdpos;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.rules.ExternalResource;

/**
 * Lays fake USB devices (sysfs) and xml files at the paths the library reads. The README's test
 * command gives /sys/class and /sdcard a private tmpfs each; anywhere else this refuses to write.
 * As a test rule it clears both before and after each test.
 */
public final class FakeDevices extends ExternalResource {
	private static final Path SYS_CLASS = Paths.get("/sys/class");
	private static final Path SDCARD = Paths.get("/sdcard");

	@Override
	protected void before() throws IOException {
		// Clearing before each test removes anything left behind by a run that stopped early.
		clear();
	}

	@Override
	protected void after() {
		try {
			clear();
		} catch (IOException e) {
			// after() cannot throw a checked exception, so a failed clear is rethrown unchecked
			// and still fails the test.
			throw new IllegalStateException(e);
		}
	}

	/** A USB device with a tty node: ttyACM one folder below the device's interface, ttyUSB two. */
	public static void addTty(String name, String vid, String pid, String bcd) throws IOException {
		Path iface = addDevice(name, vid, pid, bcd).resolve("1-1:1.0");
		// For "ttyUSB3" the target is /sys/class/fakeusb/ttyUSB3/1-1:1.0/ttyUSB3/tty/ttyUSB3; for
		// "ttyACM1" it is .../1-1:1.0/tty/ttyACM1. In both cases the link is
		// /sys/class/tty/<name>.
		link("tty", name, name.startsWith("ttyUSB") ? iface.resolve(name + "/tty/" + name) : iface.resolve("tty/" + name));
	}

	/** A USB camera with its video4linux node. */
	public static void addVideo(String name, String vid, String pid) throws IOException {
		link("video4linux", name, addDevice(name, vid, pid, "0100").resolve("1-1:1.0/video4linux/" + name));
	}

	/** A UsbDevice as the USB host hands it to an app. */
	public static UsbDevice usbDevice(int vid, int pid) {
		// The path, maker, product and serial values are fixed, so tests can tell devices apart
		// only by vid and pid.
		return new UsbDevice.Builder("/dev/bus/usb/001/002", vid, pid, 0, 0, 0, "maker", "product", "1.0",
				new UsbConfiguration[0], "0001", false, false, false, false, false)
				.build(new IUsbSerialReader.Stub() {
					@Override
					public String getSerial(String packageName) {
						return "0001";
					}
				});
	}

	/** The machine_elecscale.xml that ships in the jar, laid at /sdcard/etc/. */
	public static void writeShippedElecScaleXml() throws IOException {
		// The resource is read from the test classpath, so this test uses the same xml that ships.
		try (InputStream in = FakeDevices.class.getResourceAsStream("/machine_elecscale.xml")) {
			writeEtc("machine_elecscale.xml", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	public static void writeEtc(String fileName, String xml) throws IOException {
		// Every write path goes through checked before touching the disk.
		Path etc = checked(SDCARD).resolve("etc");
		Files.createDirectories(etc);
		Files.write(etc.resolve(fileName), xml.getBytes(StandardCharsets.UTF_8));
	}

	public static void clear() throws IOException {
		for (Path root : new Path[] {checked(SYS_CLASS), checked(SDCARD)}) {
			List<Path> paths;
			try (Stream<Path> walk = Files.walk(root)) {
				// Files.walk does not follow symlinks, so only the links are deleted and never
				// their targets. Reverse order puts children before their parents, so each folder
				// is empty when it is deleted. The root itself is kept so the mount stays in
				// place.
				paths = walk.filter(p -> !p.equals(root)).sorted(Comparator.reverseOrder()).collect(Collectors.toList());
			}
			for (Path p : paths) {
				Files.delete(p);
			}
		}
	}

	private static Path addDevice(String name, String vid, String pid, String bcd) throws IOException {
		Path device = checked(SYS_CLASS).resolve("fakeusb/" + name);
		Files.createDirectories(device);
		// Each value ends with a newline, as sysfs attributes do, so readers must trim it.
		Files.write(device.resolve("idVendor"), (vid + "\n").getBytes(StandardCharsets.UTF_8));
		Files.write(device.resolve("idProduct"), (pid + "\n").getBytes(StandardCharsets.UTF_8));
		Files.write(device.resolve("bcdDevice"), (bcd + "\n").getBytes(StandardCharsets.UTF_8));
		return device;
	}

	private static void link(String deviceClass, String name, Path target) throws IOException {
		Files.createDirectories(target);
		// SYS_CLASS is not rechecked here, because every caller has already passed checked through
		// addDevice.
		Path dir = SYS_CLASS.resolve(deviceClass);
		Files.createDirectories(dir);
		Files.createSymbolicLink(dir.resolve(name), target);
	}

	private static Path checked(Path root) throws IOException {
		// The tmpfs check keeps the tests from deleting the machine's real /sys/class or /sdcard
		// contents.
		if (!Files.isDirectory(root) || !"tmpfs".equals(Files.getFileStore(root).type())) {
			throw new IllegalStateException(root + " is not a private tmpfs: run the tests with the README's test command");
		}
		return root;
	}
}
