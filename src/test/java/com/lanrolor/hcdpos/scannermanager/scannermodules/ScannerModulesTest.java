package com.lanrolor.hcdpos.scannermanager.scannermodules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanrolor.hcdpos.FakeDevices;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScannerModulesTest {

	@Before
	@After
	public void clearDevices() throws Exception {
		FakeDevices.clear();
	}

	@Test
	public void withoutXmlFileTheModuleIsTheCommonSoftwareScanner() {
		ScannerModules modules = new ScannerModules(RuntimeEnvironment.getApplication());

		assertTrue(modules.checkScannerModuleName());
		assertEquals("Common Software Scanner", modules.getModuleNameValue());
		assertEquals("Software Modules", modules.getScannerModuleType());
		assertEquals("other modules", modules.getScannerModuleType("no such module"));
	}
}
