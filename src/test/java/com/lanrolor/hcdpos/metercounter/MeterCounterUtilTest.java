/*
 * Checks that MeterCounterUtil finds its device by an id built into the code, with no xml file.
 * Nothing is reported before a device exists; once one with that id is added, every lookup form
 * agrees on its node and ids.
 */
package com.lanrolor.hcdpos.metercounter;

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
public class MeterCounterUtilTest {

	@Rule
	public final FakeDevices devices = new FakeDevices();

	@Test
	public void findsTheMeterCounterByItsBuiltInId() throws Exception {
		// Before any device exists, lookups give null and false instead of throwing.
		assertNull(MeterCounterUtil.getDeviceNodeInfoTimes());
		assertFalse(MeterCounterUtil.isDeviceConnected());
		FakeDevices.addTty("ttyUSB2", "10c4", "ea60", "0100");

		assertTrue(MeterCounterUtil.isMeterCounterDevice(FakeDevices.usbDevice(0x10c4, 0xea60)));
		// The scale's vid:pid does not count as a meter counter.
		assertFalse(MeterCounterUtil.isMeterCounterDevice(FakeDevices.usbDevice(0x1a86, 0x7523)));
		assertTrue(MeterCounterUtil.isDeviceConnected());
		assertEquals("/dev/ttyUSB2", MeterCounterUtil.getDeviceNodeAddress());
		assertEquals("/dev/ttyUSB2", MeterCounterUtil.getDeviceNodeAddressTimes());
		MeterCounterUtil.NodesInfo info = MeterCounterUtil.getDeviceNodeInfoTimes();
		assertEquals("/dev/ttyUSB2", info.devicenode);
		assertEquals(0x10c4, info.idvendor);
		assertEquals(0xea60, info.idproduct);
	}
}
