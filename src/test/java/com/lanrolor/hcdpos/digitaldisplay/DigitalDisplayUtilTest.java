/*
 * Drives DigitalDisplayUtil against fake tty devices and an xml id list. It shows that matching
 * needs the xml file, that the node search skips bad groups and a device whose bcdDevice is 0254,
 * and that a later device with another bcd is found.
 */
package com.lanrolor.hcdpos.digitaldisplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanrolor.hcdpos.FakeDevices;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DigitalDisplayUtilTest {

	@Rule
	public final FakeDevices devices = new FakeDevices();

	@Test
	public void findsTheDisplayListedInTheShippedXmlFile() throws Exception {
		FakeDevices.writeShippedElecScaleXml();
		// Adding the xml before the device does not matter, because each lookup reads both at call
		// time.
		FakeDevices.addTty("ttyACM1", "1a86", "7523", "0263");

		assertTrue(DigitalDisplayUtil.isDigitalDisplayDevice(FakeDevices.usbDevice(0x1a86, 0x7523)));
		// Only the product id differs here, and that alone is enough to reject the device.
		assertFalse(DigitalDisplayUtil.isDigitalDisplayDevice(FakeDevices.usbDevice(0x1a86, 0x5523)));
		assertTrue(DigitalDisplayUtil.isDeviceConnected());
		assertEquals("/dev/ttyACM1", DigitalDisplayUtil.getDeviceNodeAddress());
		assertEquals("/dev/ttyACM1", DigitalDisplayUtil.getDeviceNodeAddressTimes());
		DigitalDisplayUtil.NodesInfo info = DigitalDisplayUtil.getDeviceNodeInfoTimes();
		assertEquals("/dev/ttyACM1", info.devicenode);
		assertEquals(0x1a86, info.idvendor);
		assertEquals(0x7523, info.idproduct);
		// "1.0" is the version carried by the shipped xml.
		assertEquals("1.0", DigitalDisplayUtil.getXmlVersion());
	}

	@Test
	public void passesOverBcd0254AndUnlistedGroupsAndNeedsTheXmlFile() throws Exception {
		FakeDevices.addTty("ttyUSB3", "1a86", "7523", "0263");
		assertNull(DigitalDisplayUtil.getDeviceNode());
		assertNull(DigitalDisplayUtil.getDeviceNodeInfo());
		// With no xml file, no node is found even for a listed id, and the path comes back as "".
		assertEquals("", DigitalDisplayUtil.getXmlFilePath());

		FakeDevices.clear();
		// The "zz" and blank VendorId groups cannot be read as hex. They must be skipped without
		// ending the parse, so the third group still matches.
		FakeDevices.writeEtc("machine_elecscale.xml", "<ElecScale>"
				+ "<IdGroup VendorId=\"zz\" ProductId=\"7523\"/><IdGroup VendorId=\" \" ProductId=\"7523\"/>"
				+ "<IdGroup VendorId=\"1a86\" ProductId=\"7523\"/></ElecScale>");
		FakeDevices.addTty("ttyUSB1", "1a86", "7523", "0254");
		assertTrue(DigitalDisplayUtil.isDigitalDisplayDevice(FakeDevices.usbDevice(0x1a86, 0x7523)));
		// The device matches by id, but with bcdDevice 0254 it yields no node.
		assertNull(DigitalDisplayUtil.getDeviceNodeAddressTimes());
		assertNull(DigitalDisplayUtil.getDeviceNodeInfoTimes());

		FakeDevices.addTty("ttyUSB2", "1a86", "7523", "0100");
		// The second device, with bcd 0100, is the one whose node is returned.
		assertEquals("/dev/ttyUSB2", DigitalDisplayUtil.getDeviceNode());
	}
}
