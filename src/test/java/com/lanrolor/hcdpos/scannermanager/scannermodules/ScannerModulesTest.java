/*
 * Resolves scanner module names from fake video4linux cameras and the optional
 * machine_software_scanner.xml, then reads type, version and update answers for them. Because of
 * the shared static field the class comment describes, only the camera id from the built-in table
 * is used where a cached name would show.
 */
package com.lanrolor.hcdpos.scannermanager.scannermodules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanrolor.hcdpos.FakeDevices;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * ScannerModules keeps the first name it resolves in a static field, shared by every test in this
 * JVM: the calls that read it run here only where that name is the one resolved without xml file,
 * from the table's camera 1e2f:9785.
 */
@RunWith(RobolectricTestRunner.class)
public class ScannerModulesTest {
	private static final String XML = "machine_software_scanner.xml";
	private final ScannerModules modules = new ScannerModules(RuntimeEnvironment.getApplication());

	@Rule
	public final FakeDevices devices = new FakeDevices();

	@Test
	public void theSoftwareModuleAnswersNotSupportedToVersionAndUpdateCalls() throws Exception {
		// Every version, update and file call here answers with the -900 code or "not-support",
		// and a name passed in explicitly gets the same answer.
		FakeDevices.addVideo("video0", "1e2f", "9785");
		assertEquals("HeZhong USB HZV13362", modules.getScannerModuleName());
		assertFalse(modules.isScannerModuleUpdateSupport());
		assertEquals("not-support", modules.getScannerModuleSoftwareVersion());
		assertEquals(-900, modules.verifyScannerModuleSoftwareVersion());
		assertEquals(-900, modules.verifyScannerModuleSoftwareVersion("Common Software Scanner"));
		assertEquals(-900, modules.updateScannerModule(false));
		assertEquals(-900, modules.updateScannerModule(true));
		assertEquals(-900, modules.checkScannerModuleUpdateFile());
		assertEquals("not-support", modules.getScannerModuleUpdateFileName());
	}

	@Test
	public void anXmlFileForcesTheCommonScannerOrNamesTheAttachedScannerCamera() throws Exception {
		FakeDevices.addVideo("video0", "1e2f", "9785");
		FakeDevices.addVideo("video1", "0c45", "6366");
		FakeDevices.writeEtc(XML, "<Scanner><XmlVersion version=\"3\"/><ForceSoftwareScanner support=\"true\"/>"
				+ "<IdGroup VendorId=\"0c45\" ProductId=\"6366\" FacingType=\"scannernew\" Description=\"Desk scanner\"/></Scanner>");
		// With support "true", the common scanner name is returned even though a listed camera is
		// attached.
		assertEquals("Common Software Scanner", modules.getScannerModuleName());
		// The XmlVersion element supplies "3".
		assertEquals("3", SoftwareDecodeScanner.getXmlVersion());

		FakeDevices.writeEtc(XML, "<Scanner><ForceSoftwareScanner support=\"TRUE\"/>"
				+ "<IdGroup VendorId=\"1e2f\" ProductId=\"9785\" FacingType=\"back\" Description=\"Back camera\"/>"
				+ "<IdGroup VendorId=\"0c45\" ProductId=\"6366\" FacingType=\"scannernew\" Description=\"Desk scanner\"/></Scanner>");
		// This file changes the support value's case and adds a group. The name then comes from
		// the Description of the group whose ids video1 carries.
		assertEquals("Desk scanner", modules.getScannerModuleName());
		// A Description from the xml is not in the built-in name list, so it gets the other type.
		assertEquals("other modules", modules.getScannerModuleType("Desk scanner"));

		FakeDevices.writeEtc(XML, "<Scanner><IdGroup VendorId=\"1e2f\" ProductId=\"9785\" FacingType=\"back\"/></Scanner>");
		assertFalse(SoftwareDecodeScanner.isSoftwareDecodeScanner());
		// A file whose only group has facing back turns software decoding off, and the name falls
		// to "unknown" even though that camera is attached.
		assertEquals("unknown", modules.getScannerModuleName());
	}

	@Test
	public void withoutXmlFileTheBuiltInTableNamesTheAttachedCamera() throws Exception {
		assertFalse(SoftwareDecodeScanner.isSoftwareDecodeScanner());
		// With neither camera nor xml file, detection is off and the name is "unknown".
		assertEquals("unknown", modules.getScannerModuleName());
		assertEquals("Software USB module Unknown", SoftwareDecodeScanner.getSoftwareDecodeUsbCameraScannerName());
		FakeDevices.addVideo("video2", "1e2f", "9785");

		assertTrue(modules.checkScannerModuleName());
		// checkScannerModuleName resolves the name that getModuleNameValue then returns.
		assertEquals("HeZhong USB HZV13362", modules.getModuleNameValue());
		assertEquals("Software Modules", modules.getScannerModuleType());
		assertEquals("other modules", modules.getScannerModuleType("no such module"));
		assertTrue(SoftwareDecodeScanner.isSoftwareDecodeScanner());
		// Ids are trimmed and compared without regard to case, but a "0x" prefix or an empty
		// product id never matches.
		assertTrue(SoftwareDecodeScanner.checkUsbCameraByID(" 1E2F\n", "9785"));
		assertFalse(SoftwareDecodeScanner.checkUsbCameraByID("0x1e2f", "9785"));
		assertFalse(SoftwareDecodeScanner.checkUsbCameraByID("1e2f", ""));
	}
}
