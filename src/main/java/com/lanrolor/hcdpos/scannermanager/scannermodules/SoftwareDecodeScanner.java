/*
 * Decides whether the device's scanner is a software-decoding camera module and picks a display
 * name for it. Each query first looks for an XML config file, preferring the sdcard copy over the
 * system copy. If a file is found, its ForceSoftwareScanner flag and its IdGroup entries (vendor
 * and product IDs with a facing type) drive the answer; otherwise the built-in USB ID table does.
 * Candidate ID pairs are then checked against the video4linux nodes in sysfs. Nothing is cached,
 * so every public call resolves the path again, parses the file again and scans sysfs again, and
 * no call order is required.
 */
package com.lanrolor.hcdpos.scannermanager.scannermodules;

import android.util.Log;

import com.lanrolor.hcdpos.utils.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class SoftwareDecodeScanner {

	private static final String TAG = "HCDPOSJAR.SoftwareDecodeScanner";
	/**
	 * Only IdGroup entries whose FacingType equals one of these two values, compared
	 * case-sensitively, are treated as software scanners.
	 */
	private static final String FACTING_TYPE_SOFTWARE_SCANNER = "scanner";
	private static final String FACTING_TYPE_SOFTWARE_SCANNER_NEW = "scannernew";

	private static final int USB_CAMERA_ID_MATCH_RULES_LENGTH = 3;
	private static final int USB_CAMERA_ID_MATCH_RULES_INDEX_VENDOR = 0;
	private static final int USB_CAMERA_ID_MATCH_RULES_INDEX_PRODUCT = 1;
	static final int USB_CAMERA_ID_MATCH_RULES_INDEX_NAME = 2;
	/**
	 * Each row holds a hex vendor ID, a hex product ID and a display name, read through the index
	 * constants. Rows are tried top to bottom, so the first connected row supplies the name.
	 */
	static final String[][] USB_CAMERA_ID_MATCH_RULES = {
		{"1e2f", "9785", "HeZhong USB HZV13362"},
		{"058f", "3841", "RuiSenSi USB"},
		{"090c", "f37d", "HeZhong USB 500W OLD"},
		{"058f", "5608", "HeZhong USB 200W OLD"},
	};	

	private static final String UVC_XML_INTERNAL_PATH = "/system/etc/machine_software_scanner.xml";
	private static final String UVC_XML_EXTERNAL_PATH = "/sdcard/etc/machine_software_scanner.xml";
	private static final String UVC_ID_VENDOR_LABLE = "idVendor";
	private static final String UVC_ID_PRODUCT_LABLE = "idProduct";
	private static final String UVC_ID_FACINTTYPE_LABLE = "facingType";
	private static final String UVC_ID_DESCRIPTION_LABLE = "description";
	/**
	 * No parsed ID can collide with this sentinel: isHexString rejects a minus sign, so
	 * convertStringToHex never yields a negative value.
	 */
	private static final int UVC_ID_INVALID = -1;
	private static final String FORCE_SOFTWARE_SCANNER_SUPPORT_CONTENT = "true";

	private static boolean isFileExist(String filePath) {
		File checkFile = new File(filePath);
		// file exist not only means file object is existed, but make sure checkFile is a file, not a directory.
		if(checkFile.exists() && checkFile.isFile()) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * An empty string passes this check and returns true, so convertStringToHex rejects empty
	 * input separately.
	 */
	private static boolean isHexString(String src) {
		if (null==src) {
			return false;
		}
		for (int i = 0; i < src.length(); i++) {
			if ((src.charAt(i) >= '0' && src.charAt(i) <= '9') || (src.charAt(i) >= 'a' && src.charAt(i) <= 'f')
					|| (src.charAt(i) >= 'A' && src.charAt(i) <= 'F')) {
			} else {
				return false;
			}
		}
		return true;
	}

	public static String filterOutInVisableString(String srcString) {
		// The pattern is compiled on every call. Because \s* matches any whitespace run, inner
		// spaces are removed too: " 0a 1b\n" becomes "0a1b". Null input gives "".
		Pattern INVISABLE = Pattern.compile("\\s*|\t|\r|\n");
		String result = "";
		if (null != srcString) {
			Matcher m = INVISABLE.matcher(srcString);
			result = m.replaceAll("");
		}
		return result;
	}

	//convert to int type, but be careful with overflow.
	private static int convertStringToHex(String srcString) {
		// Example: " 0a1b\n" is stripped to "0a1b" and parsed as base 16, giving 2587. Null, blank
		// or non-hex input returns -1.
		int hexValue = UVC_ID_INVALID;
		String filteredString = filterOutInVisableString(srcString);
		if (null!= srcString && !filteredString.isEmpty() && isHexString(filteredString)) {
			hexValue = Integer.valueOf(filteredString,16);
		}
		return hexValue;
	}

	public static boolean checkUsbCameraByID(String idVendorString, String idProductString) {
		boolean result= false;
		final String USB_CAMERA_DIR = "/sys/class/video4linux/";

		int idVendor = convertStringToHex(idVendorString);
		int idProduct = convertStringToHex(idProductString);
		// Table rows or XML entries with a missing or malformed ID are rejected here, before sysfs
		// is touched.
		if (UVC_ID_INVALID == idVendor || UVC_ID_INVALID == idProduct) {
			Log.w(TAG, "checkUsbCameraByID idVendor or idProduct have invalid value.");
			return result;
		}

		File usbCameraDir = new File(USB_CAMERA_DIR);

		// listFiles returns null when the directory is absent or unreadable, which means no camera
		// can match.
		File[] usbCameraFiles = usbCameraDir.listFiles();
		if(null == usbCameraFiles) {
			return result;
		}
		for (File usbCameraFile : usbCameraFiles) {
			String fileName = usbCameraFile.getName();
			if (fileName.startsWith("video")) {
				try {
					// getCanonicalPath follows the class link into the device tree, and the code
					// expects the USB device directory, which holds the idVendor and idProduct
					// files, three levels above the video node.
					int vid = Integer.parseInt(Util.readFileContent(usbCameraFile.getCanonicalPath() + "/../../../idVendor"),16);
					int pid = Integer.parseInt(Util.readFileContent(usbCameraFile.getCanonicalPath() + "/../../../idProduct"),16);
					// The loop does not stop on a match. Any matching node makes the result true,
					// and later nodes cannot reset it.
					if (vid == idVendor && pid == idProduct) {
						result = true;
					}							
				} catch (Exception e) {
						Log.d(TAG, "checkUsbCameraByID getCanonicalPath. Exception" + e );
				}	
			}
		}
		return result;
	}

	public static String getSoftwareDecodeUsbCameraScannerName() {
		String softwareDecodeUsbCameraScannerName ="Software USB module Unknown";
		// Once an XML file exists, the built-in table is ignored entirely, even if the file has no
		// IdGroup entries.
		if (isXmlFileExist()) {
			softwareDecodeUsbCameraScannerName = getSoftwareDecodeUsbCameraScannerNameByXmlFile();
		}
		else {
			for (String[] rule : USB_CAMERA_ID_MATCH_RULES) {
				// Rows shorter than three entries are skipped rather than indexed out of bounds.
				if (rule.length >= USB_CAMERA_ID_MATCH_RULES_LENGTH ) {
					if (checkUsbCameraByID(rule[USB_CAMERA_ID_MATCH_RULES_INDEX_VENDOR],rule[USB_CAMERA_ID_MATCH_RULES_INDEX_PRODUCT])) {
						softwareDecodeUsbCameraScannerName = rule[USB_CAMERA_ID_MATCH_RULES_INDEX_NAME];
						break;
					}
				}
			}
		}
		return softwareDecodeUsbCameraScannerName;
	}

	public static boolean isSoftwareDecodeUsbCameraScanner() {
		boolean result= false;
		// This uses the same XML-versus-table choice as getSoftwareDecodeUsbCameraScannerName, so
		// the two methods agree on which source is used.
		if (isXmlFileExist()) {
			result = isSoftwareDecodeUsbCameraScannerByXmlFile();
		}
		else {
			for (String[] rule : USB_CAMERA_ID_MATCH_RULES) {
				if (rule.length >= USB_CAMERA_ID_MATCH_RULES_LENGTH ) {
					if (checkUsbCameraByID(rule[USB_CAMERA_ID_MATCH_RULES_INDEX_VENDOR],rule[USB_CAMERA_ID_MATCH_RULES_INDEX_PRODUCT])) {
						result = true;
						break;
					}
				}
			}
		}
		return result;
	}

	public static boolean isSoftwareDecodeMipiCameraScanner() {
		boolean result= false;
		//TODO:add Mipi camera...
		return result;
	}

	public static boolean isSoftwareDecodeDvpCameraScanner() {
		boolean result= false;
		//TODO:add Dvp camera...
		return result;
	}

	/**
	 * Only an XML file with support="true" (exact case) forces it; with no XML file the USB camera
	 * table decides.
	 */
	public static boolean isCommonSoftwareDecodeScanner() {
		// With no XML file this method itself returns false. Table detection happens only through
		// isSoftwareDecodeUsbCameraScanner.
		if (isXmlFileExist()) {
			return getXmlForceSoftwareScanner();
		}
		else {
			return false;
		}
	}

	public static boolean isSoftwareDecodeScanner() {
		// Short-circuit order: the cheap XML flag is checked first, and the sysfs scans run only
		// if the flag is not set.
		return ( isCommonSoftwareDecodeScanner()
				|| isSoftwareDecodeUsbCameraScanner()
			    || isSoftwareDecodeMipiCameraScanner()
				|| isSoftwareDecodeDvpCameraScanner());
	}

	public static String getSoftwareModuleName() {
		// This log line alone parses the XML file once to read the version and resolves the path
		// twice.
		Log.d(TAG, "getSoftwareModuleName --> xmlFilePath: " + getXmlFilePath() + "  xmlVersion: " + getXmlVersion());
		String moduleName = "unknown";

		// Precedence mirrors isSoftwareDecodeScanner: a forced flag wins over a detected USB
		// camera, and anything else stays "unknown".
		if (isCommonSoftwareDecodeScanner()) {
			moduleName = "Common Software Scanner";
		}
		else if (isSoftwareDecodeUsbCameraScanner()) {
			moduleName = getSoftwareDecodeUsbCameraScannerName();
		}
		else if (isSoftwareDecodeMipiCameraScanner() || isSoftwareDecodeDvpCameraScanner()) {
			//TODO: add Mipi camera, Dvp CAMERA..
		}
		return moduleName;
	}

	public static boolean isScannerModuleTypeSoftware(String moduleName) {
		// The result is true only when the mapped type string equals "Software Modules" exactly.
		if (ScannerModulesValues.mapModuleNameToType(moduleName).equals("Software Modules")) {
			return true;
		}
		else {
			return false;
		}
	}

	// The below APIs are not supported here.
	public static String getSoftwareModuleSoftwareVersion(String moduleName) {
		return "not-support";
	}

	public static int verifySoftwareModuleSoftwareVersion(String moduleName) {
		// These stubs ignore their arguments and always return the fixed code -900 or the string
		// "not-support".
		return  -900;
	}

	public static int updateSoftwareModule(boolean forceUpdate) {
		return  -900;
	}

	public static int checkSoftwareModuleUpdateFile(String moduleName) {
		return  -900;
	}

	public static String getSoftwareModuleUpdateFileName(String moduleName) {
		return "not-support";
	}

	/**
	 * Holds the raw attribute strings of one IdGroup element. A missing attribute leaves its field
	 * null.
	 */
	private static class IDItems {
		String idvendor;
		String idproduct;
		String facingtype;
		String description;
	}

	public static String getXmlFilePath() {
		String filePath = "";
		// The sdcard copy takes priority over the system copy. An empty string means neither file
		// exists.
		if (isFileExist(UVC_XML_EXTERNAL_PATH)) {
			filePath = UVC_XML_EXTERNAL_PATH;
		}
		else if (isFileExist(UVC_XML_INTERNAL_PATH)) {
			filePath = UVC_XML_INTERNAL_PATH;
		}
		else {
			Log.d(TAG, "Do not hava any uvc scannera xml file exist.");
		}

		return filePath;
	}

	private static boolean isXmlFileExist() {
		String filePath = getXmlFilePath();
		if (null != filePath && !"".equals(filePath)) {
			return true;
		}
		return false;
	}

	public static String getXmlVersion() {
		String xmlVersion = "";
		FileInputStream mFileInputStream = null;
		String filePath = getXmlFilePath();
		if (null != filePath && !"".equals(filePath)) {
			try{
				XmlPullParserFactory mXmlPullParserFactory = XmlPullParserFactory.newInstance();
				XmlPullParser mXmlPullParser = mXmlPullParserFactory.newPullParser();
				mFileInputStream = new FileInputStream(filePath);
				mXmlPullParser.setInput(mFileInputStream, "utf-8");
				int mEventType = mXmlPullParser.getEventType();
				// Only START_TAG events matter here. All other events fall through to next() until
				// the end of the document.
				while(mEventType != XmlPullParser.END_DOCUMENT){
					switch(mEventType){
						case XmlPullParser.START_DOCUMENT:
							break;
						case XmlPullParser.START_TAG:
							String nameStart = mXmlPullParser.getName();
							if (nameStart.equals("XmlVersion")) {
								// If several XmlVersion tags appear, the last one wins.
								// getAttributeValue returns null when the attribute is absent, so
								// the result can be null.
								xmlVersion = mXmlPullParser.getAttributeValue(null,"version");
							}
							break;
						default:
							break;
						}
					mEventType = mXmlPullParser.next();
				}
			}
			catch(Exception e){
				Log.e(TAG, "getXmlVersion Exception. " + e);
			}
			finally {
				// The stream is closed in finally, so it is released on both the success path and
				// the error path.
				if (null != mFileInputStream) {
					try {
						mFileInputStream.close();
					} catch (IOException e) {
						Log.e(TAG, "getXmlVersion mFileInputStream close IOException. " + e);
					}
				}
			}
		}
		return xmlVersion;
	}

	public static boolean getXmlForceSoftwareScanner() {
		FileInputStream mFileInputStream = null;
		String filePath = getXmlFilePath();
		String xmlSupportString = "";
		if (null != filePath && !"".equals(filePath)) {
			try{
				XmlPullParserFactory mXmlPullParserFactory = XmlPullParserFactory.newInstance();
				XmlPullParser mXmlPullParser = mXmlPullParserFactory.newPullParser();
				mFileInputStream = new FileInputStream(filePath);
				mXmlPullParser.setInput(mFileInputStream, "utf-8");
				int mEventType = mXmlPullParser.getEventType();

				while(mEventType != XmlPullParser.END_DOCUMENT){
					switch(mEventType){
						case XmlPullParser.START_DOCUMENT:
							break;
						case XmlPullParser.START_TAG:
							String nameStart = mXmlPullParser.getName();
							if (nameStart.equals("ForceSoftwareScanner")) {
								// The last ForceSoftwareScanner tag wins, and a tag without a
								// support attribute resets the value to null.
								xmlSupportString = mXmlPullParser.getAttributeValue(null,"support");
							}
							break;
						default:
							break;
						}
					mEventType = mXmlPullParser.next();
				}
			}
			catch(Exception e){
				Log.e(TAG, "getXmlForceSoftwareScanner Exception. " + e);
			}
			finally {
				if (null != mFileInputStream) {
					try {
						mFileInputStream.close();
					} catch (IOException e) {
						Log.e(TAG, "getXmlForceSoftwareScanner mFileInputStream close IOException. " + e);
					}
				}
			}
		}

		// Only the exact lowercase text "true" counts: "TRUE", " true" and null all give false.
		if (FORCE_SOFTWARE_SCANNER_SUPPORT_CONTENT.equals(xmlSupportString)) { //Avoid null pointer exception.
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Returns null only for a null path. Otherwise it returns a list of maps keyed by the label
	 * constants, which may be empty, or partial if parsing fails midway.
	 */
	private static List getUvcScannerXmlItemsList(String filePath) {
		if (null == filePath) {
			Log.w(TAG, "getUvcScannerXmlItemsList filePath is null.");
			return null;
		}

		List<Map> mList = new ArrayList<Map>();
		IDItems iditems = null;
		FileInputStream mFileInputStream = null;
		try{
			XmlPullParserFactory mXmlPullParserFactory = XmlPullParserFactory.newInstance();
			XmlPullParser mXmlPullParser = mXmlPullParserFactory.newPullParser();
			mFileInputStream = new FileInputStream(filePath);
			mXmlPullParser.setInput(mFileInputStream, "utf-8");
			int mEventType = mXmlPullParser.getEventType();

			while(mEventType != XmlPullParser.END_DOCUMENT){
				switch(mEventType){
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						String nameStart = mXmlPullParser.getName();
						if (nameStart.equals("IdGroup")) {
							// Each IdGroup start tag replaces the pending holder, so only
							// attributes on the IdGroup tag itself are read and child elements are
							// ignored.
							iditems = new IDItems();
							//Get the attribute value by the attribute name.
							iditems.idvendor = mXmlPullParser.getAttributeValue(null,"VendorId");
							iditems.idproduct = mXmlPullParser.getAttributeValue(null,"ProductId");
							iditems.facingtype = mXmlPullParser.getAttributeValue(null,"FacingType");
							iditems.description = mXmlPullParser.getAttributeValue(null,"Description");
						}
						break;
					case XmlPullParser.END_TAG:
						String nameEnd = mXmlPullParser.getName();
						if(iditems != null) {
							// An entry is added only on the matching end tag, which means an
							// unterminated IdGroup at the end of a truncated file is lost.
							if(nameEnd.equals("IdGroup")) {
								addIDItem(mList,iditems);
							}
						}
						break;
					default:
						break;
					}
				mEventType = mXmlPullParser.next();
			}
		} 
		catch (Exception e) {
			Log.e(TAG, "getUvcScannerXmlItemsList Exception. " + e);
		}
		finally {
			if (null != mFileInputStream) {
				try {
					mFileInputStream.close();
				} catch (IOException e) {
					Log.e(TAG, "getUvcScannerXmlItemsList mFileInputStream close IOException. " + e);
				}
			}
		}
		return mList;
	}

	private static void addIDItem(List<Map> data, IDItems iditems) {
		// A new map is built per entry. Null attributes are stored as null values, which HashMap
		// allows, and the callers test for them.
		Map<String,Object> temp = new HashMap<String,Object>();
		String idVendor = iditems.idvendor;
		String idProduct = iditems.idproduct;
		String facingtype = iditems.facingtype;
		String description = iditems.description;

		temp.put(UVC_ID_VENDOR_LABLE,idVendor);
		temp.put(UVC_ID_PRODUCT_LABLE,idProduct);
		temp.put(UVC_ID_FACINTTYPE_LABLE,facingtype);
		temp.put(UVC_ID_DESCRIPTION_LABLE,description);
		data.add(temp);
	}

	public static boolean isSoftwareDecodeUsbCameraScannerByXmlFile() {
		List<Map> mIDItemsList = new ArrayList<Map>();
		String xmlFilePath = getXmlFilePath();

		// This re-resolves the path instead of reusing the one from isXmlFileExist, so the file is
		// located twice per query.
		if (null != xmlFilePath && !"".equals(xmlFilePath)) {
			mIDItemsList = getUvcScannerXmlItemsList(xmlFilePath);
		}
		else {
			Log.d(TAG, "isSoftwareDecodeUsbCameraScannerByXmlFile --> Do not have any elecscale xml file.");
			return false;
		}

		if (null != mIDItemsList && 0 != mIDItemsList.size()) {
		for (int i = 0; i < mIDItemsList.size(); i++) {
			// Entries whose facing type is neither "scanner" nor "scannernew", or is missing, are
			// skipped without a sysfs scan.
			if (FACTING_TYPE_SOFTWARE_SCANNER.equals(mIDItemsList.get(i).get(UVC_ID_FACINTTYPE_LABLE))
				|| FACTING_TYPE_SOFTWARE_SCANNER_NEW.equals(mIDItemsList.get(i).get(UVC_ID_FACINTTYPE_LABLE))) {
				// The first qualifying entry whose IDs match a connected camera returns true.
				// Entries with bad IDs are rejected inside checkUsbCameraByID.
				if (checkUsbCameraByID((String)mIDItemsList.get(i).get(UVC_ID_VENDOR_LABLE),(String)mIDItemsList.get(i).get(UVC_ID_PRODUCT_LABLE))) {
						return true;
					}
				}
			}
		}
		else {
			Log.d(TAG, "isSoftwareDecodeUsbCameraScannerByXmlFile --> There is no item in xml file: " + xmlFilePath);
			return false;
		}
		return false;
	}

	public static String getSoftwareDecodeUsbCameraScannerNameByXmlFile() {
		String usbCameraScannerName = "Software USB module Unknown";
		List<Map> mIDItemsList = new ArrayList<Map>();
		String xmlFilePath = getXmlFilePath();

		if (null != xmlFilePath && !"".equals(xmlFilePath)) {
			mIDItemsList = getUvcScannerXmlItemsList(xmlFilePath);
		}
		else {
			Log.d(TAG, "getSoftwareDecodeUsbCameraScannerNameByXmlFile --> Do not have any elecscale xml file.");
			return usbCameraScannerName;
		}

		// The default name is returned when the file has no entries, when no entry qualifies, or
		// when no qualifying entry is connected.
		if (null != mIDItemsList && 0 != mIDItemsList.size()) {
			for (int i = 0; i < mIDItemsList.size(); i++) {
				if (FACTING_TYPE_SOFTWARE_SCANNER.equals(mIDItemsList.get(i).get(UVC_ID_FACINTTYPE_LABLE))
					|| FACTING_TYPE_SOFTWARE_SCANNER_NEW.equals(mIDItemsList.get(i).get(UVC_ID_FACINTTYPE_LABLE))) {
					if (checkUsbCameraByID((String)mIDItemsList.get(i).get(UVC_ID_VENDOR_LABLE),(String)mIDItemsList.get(i).get(UVC_ID_PRODUCT_LABLE))) {
						// A matched entry with no Description keeps the default name, and the
						// search still ends here rather than trying later entries.
						if (null != mIDItemsList.get(i).get(UVC_ID_DESCRIPTION_LABLE)) {
							usbCameraScannerName = (String)mIDItemsList.get(i).get(UVC_ID_DESCRIPTION_LABLE);
						}
						else {
							Log.w(TAG, "getSoftwareDecodeUsbCameraScannerNameByXmlFile --> Get device  idVendor: " + mIDItemsList.get(i).get(UVC_ID_VENDOR_LABLE)
							+ " idProduct: " + mIDItemsList.get(i).get(UVC_ID_PRODUCT_LABLE) + " but no name define in xmlfile: " + xmlFilePath);
						}
						return usbCameraScannerName;
					}
				}
			}
		}
		else {
			Log.d(TAG, "getSoftwareDecodeUsbCameraScannerNameByXmlFile --> There is no item in xml file: " + xmlFilePath);
			return usbCameraScannerName;
		}
		return usbCameraScannerName;
	}
}
