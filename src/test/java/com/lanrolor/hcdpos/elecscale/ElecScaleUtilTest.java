/*
 * Tests ElecScaleUtil's search for a scale's tty node against fake sysfs devices. A device counts
 * only when the xml id list is present and names it. Malformed groups and bcdDevice 0254 are
 * passed over, and the checksum helper is tested on fixed input.
 */
package com.lanrolor.hcdpos.elecscale;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanrolor.hcdpos.FakeDevices;

import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ElecScaleUtilTest {

	@Rule
	public final FakeDevices devices = new FakeDevices();

	@Test
	public void findsTheScaleListedInTheShippedXmlFile() throws Exception {
		FakeDevices.writeShippedElecScaleXml();
		// ttyUSB devices sit one folder deeper in sysfs than ttyACM devices, so this and the
		// ttyACM0 case below cover both layouts.
		FakeDevices.addTty("ttyUSB0", "1a86", "7523", "0263");

		assertTrue(ElecScaleUtil.isElecScaleDevice(FakeDevices.usbDevice(0x1a86, 0x7523)));
		// This pair is the meter counter's built-in id, and it is not listed in the scale xml.
		assertFalse(ElecScaleUtil.isElecScaleDevice(FakeDevices.usbDevice(0x10c4, 0xea60)));
		assertEquals("/dev/ttyUSB0", ElecScaleUtil.getDeviceNode());
		assertTrue(ElecScaleUtil.isDeviceConnected());
		assertEquals("/dev/ttyUSB0", ElecScaleUtil.getDeviceNodeAddress());
		assertEquals("/dev/ttyUSB0", ElecScaleUtil.getDeviceNodeAddressTimes());
		ElecScaleUtil.NodesInfo info = ElecScaleUtil.getDeviceNodeInfoTimes();
		assertEquals("/dev/ttyUSB0", info.devicenode);
		assertEquals(0x1a86, info.idvendor);
		assertEquals(0x7523, info.idproduct);
		// Unlike the display test, the path is set here because the file exists.
		assertEquals("/sdcard/etc/machine_elecscale.xml", ElecScaleUtil.getXmlFilePath());
		assertEquals("1.0", ElecScaleUtil.getXmlVersion());
	}

	@Test
	public void withoutXmlFileNothingIsAScale() throws Exception {
		// Without the xml file the listed id alone is not enough: every lookup gives false, null
		// or "".
		FakeDevices.addTty("ttyUSB0", "1a86", "7523", "0263");

		assertFalse(ElecScaleUtil.isElecScaleDevice(FakeDevices.usbDevice(0x1a86, 0x7523)));
		assertNull(ElecScaleUtil.getDeviceNode());
		assertFalse(ElecScaleUtil.isDeviceConnected());
		assertNull(ElecScaleUtil.getDeviceNodeInfo());
		assertNull(ElecScaleUtil.getDeviceNodeAddressTimes());
		assertEquals("", ElecScaleUtil.getXmlVersion());
	}

	@Test
	public void malformedGroupsAreSkippedAndTheDeviceWithBcd0254IsPassedOver() throws Exception {
		// The groups carry a "0x" prefix, a missing VendorId, and padding with upper case. For the
		// match below, at least one must still read as 1a86:7523, and the bad ones must not abort
		// the parse. XmlVersion supplies the "2.1" checked at the end.
		FakeDevices.writeEtc("machine_elecscale.xml", "<ElecScale><XmlVersion version=\"2.1\"/>"
				+ "<IdGroup VendorId=\"0x1a86\" ProductId=\"7523\"/>"
				+ "<IdGroup ProductId=\"7523\"/>"
				+ "<IdGroup VendorId=\" 1A86\n\" ProductId=\"7523\" Description=\"scale\"/></ElecScale>");
		FakeDevices.addTty("ttyUSB0", "1a86", "7523", "0254");
		// The only device has bcdDevice 0254, so no node is found even though its ids are listed.
		assertNull(ElecScaleUtil.getDeviceNode());
		assertNull(ElecScaleUtil.getDeviceNodeInfoTimes());

		FakeDevices.addTty("ttyACM0", "1a86", "7523", "0100");
		assertTrue(ElecScaleUtil.isElecScaleDevice(FakeDevices.usbDevice(0x1a86, 0x7523)));
		// Once a ttyACM device with bcd 0100 appears, it is chosen over the 0254 device.
		assertEquals("/dev/ttyACM0", ElecScaleUtil.getDeviceNode());
		assertEquals("/dev/ttyACM0", ElecScaleUtil.getDeviceNodeInfo().devicenode);
		assertEquals("2.1", ElecScaleUtil.getXmlVersion());
	}

	@Test
	public void checksumIsCrc16Xmodem() {
		// 0x31c3 is the standard CRC-16/XMODEM check value for "123456789", returned high byte
		// first.
		assertArrayEquals(new byte[] {0x31, (byte) 0xc3},
				ElecScaleUtil.calsCheckSumTScale("123456789".getBytes(StandardCharsets.US_ASCII)));
		// Empty input leaves the zero start value, so the result is two zero bytes.
		assertArrayEquals(new byte[] {0, 0}, ElecScaleUtil.calsCheckSumTScale(new byte[0]));
	}
}
