/*
 * Resolves the scanner module name, caching it in a static field shared by every instance, and
 * answers type, version and update queries about it. Each instance query first calls
 * checkScannerModuleName, which retries the lookup while the name is still "unknown".
 * Update-related calls then need update support from ScannerModulesValues and the mapped type
 * "Software Modules" before delegating to SoftwareDecodeScanner, else they return -900 or
 * "not-support".
 */
package com.lanrolor.hcdpos.scannermanager.scannermodules;

import android.content.Context;
import android.util.Log;

import com.lanrolor.hcdpos.utils.Values;

public class ScannerModules {

	private static final String TAG = "HCDPOSJAR.ScannerModules";

	private Context mContext;
	/**
	 * Static, so one resolved name is shared by all instances; "unknown" marks it unresolved.
	 */
	private static String mModulesName = "unknown";

	public ScannerModules(Context context) {
		Log.d(TAG, "Scanner in hcdpos.jar Version: " + Values.getSDKVersion());
		mContext = context;
	}

	public boolean checkScannerModuleName() {
		// Looks up only while unresolved, so a found name is never replaced; false means the
		// lookup still gave "unknown".
		if (mModulesName.equals("unknown")) {
			mModulesName = getScannerModuleName();
			if (mModulesName.equals("unknown"))
				return false;
		}
		return true;
	}

	public String getModuleNameValue() {
		return mModulesName;
	}

	/**
	 * Returns the SoftwareDecodeScanner name as is, logging only a known one; it does not touch
	 * the cached field.
	 */
	public String getScannerModuleName() {
		String moduleName = SoftwareDecodeScanner.getSoftwareModuleName();
		if (!"unknown".equals(moduleName)) {
			Log.d(TAG, "getScannerModuleName Software moduleName: " + moduleName);
			return moduleName;
		}
		return moduleName;
	}

	public String getScannerModuleType() {
		if(checkScannerModuleName()) {
			return ScannerModulesValues.mapModuleNameToType(mModulesName);
		}else {
			// Reached only when the name is unresolved, without consulting the mapping.
			return "other modules";
		}
	}

	public String getScannerModuleType(String moduleName) {
		return ScannerModulesValues.mapModuleNameToType(moduleName);
	}

	public boolean isScannerModuleUpdateSupport() {
		if (checkScannerModuleName() &&
				ScannerModulesValues.isScannerModuleUpdateSupport(mModulesName)) {
			return true;
		}
		return false;
	}

	public String getScannerModuleSoftwareVersion() {
		String softwareVersion = "not-support";
		if (checkScannerModuleName()) {
			if(ScannerModulesValues.isScannerModuleUpdateSupport(mModulesName) &&
					getScannerModuleType().equals("Software Modules")) {
				softwareVersion = SoftwareDecodeScanner.getSoftwareModuleSoftwareVersion(mModulesName);
			}
		}
		return softwareVersion;
	}

	public int verifyScannerModuleSoftwareVersion() {
		if(checkScannerModuleName()) {
			return verifyScannerModuleSoftwareVersion(mModulesName);
		}
		// -900 is the shared result for a request that was not handled.
		return -900;
	}

	public int verifyScannerModuleSoftwareVersion(String moduleName) {
		int result = -900;
		if(ScannerModulesValues.isScannerModuleUpdateSupport(moduleName) &&
				getScannerModuleType(moduleName).equals("Software Modules")) {
			result = SoftwareDecodeScanner.verifySoftwareModuleSoftwareVersion(moduleName);
		}
		return result;
	}

	public int updateScannerModule(boolean forceUpdate) {
		int result = -900;
		// forceUpdate skips only the update-support check; a resolved name and the "Software
		// Modules" type are still required, else -900 is returned.
		if (checkScannerModuleName() && (ScannerModulesValues.isScannerModuleUpdateSupport(mModulesName) || forceUpdate)) {
			if(getScannerModuleType().equals("Software Modules")) {
				result = SoftwareDecodeScanner.updateSoftwareModule(forceUpdate);
			}
		}
		return result;
	}

	public int checkScannerModuleUpdateFile() {
		int result = -900;
		if (checkScannerModuleName() &&
				ScannerModulesValues.isScannerModuleUpdateSupport(mModulesName)) {
			if(getScannerModuleType().equals("Software Modules")) {
				result = SoftwareDecodeScanner.checkSoftwareModuleUpdateFile(mModulesName);
			}
		}
		return result;
	}

	public String getScannerModuleUpdateFileName() {
		String updateFileName = "not-support";
		if (checkScannerModuleName()) {
			if(ScannerModulesValues.isScannerModuleUpdateSupport(mModulesName) &&
					getScannerModuleType().equals("Software Modules")) {
				updateFileName = SoftwareDecodeScanner.getSoftwareModuleUpdateFileName(mModulesName);
			}
		}
		return updateFileName;
	}
}
