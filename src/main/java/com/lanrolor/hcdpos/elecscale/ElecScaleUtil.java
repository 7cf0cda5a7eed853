/*
 * Finds a USB-attached electronic scale on Android from vendor/product id pairs listed in an XML
 * file, taking the /sdcard copy over the /system one. The pairs are parsed into maps by
 * getXmlItemsList, turned into ints by convertStringToHex, and then either matched against a
 * UsbDevice or looked up under /sys/class/tty to find a ttyACM or ttyUSB node whose USB ids match.
 * Nothing is cached: every public lookup checks for the file again, re-parses it and rescans
 * sysfs, and the "Times" variants repeat this with short sleeps. The class also reads a version
 * attribute from the same file and computes a 16-bit CRC over a byte array.
 */
package com.lanrolor.hcdpos.elecscale;

import android.hardware.usb.UsbDevice;
import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class ElecScaleUtil {
    /**
     * Result of a node lookup; getNodeInfoByUSBid fills all three fields only on a match, so a
     * null devicenode with zero ids means nothing matched.
     */
    public static class NodesInfo {
        public String devicenode;
        public int idvendor;
        public int idproduct;
    }
    private static final String TAG = "HCDPOSJAR.ElecScaleUtil"; 

    private static final String ELECSCALE_XML_INTERNAL_PATH = "/system/etc/machine_elecscale.xml";
    // the external file takes precedence over the internal one
    private static final String ELECSCALE_XML_EXTERNAL_PATH = "/sdcard/etc/machine_elecscale.xml";
    /**
     * Map keys that addIDItem writes and the lookups read back; they differ from the XML attribute
     * names VendorId, ProductId and Description.
     */
    private static final String ELECSCALE_ID_VENDOR_LABLE = "idVendor"; 
    private static final String ELECSCALE_ID_PRODUCT_LABLE = "idProduct";
    private static final String ELECSCALE_ID_DESCRIPTION_LABLE = "Description";
    // marks a vendor/product id that could not be parsed as hex
    private static final int ELECSCALE_ID_INVALID = -1;

    // retry count and sleep interval (milliseconds) when looking up the device node
    private static final int ELECSCALE_GET_NODE_RETRY = 9;
    /**
     * With 9 tries and 5 ms between them, a retrying lookup sleeps at most 45 ms in total, plus
     * the time for each file parse and sysfs scan.
     */
    private static final int ELECSCALE_GET_NODE_INTERVAL = 5;

    public static final int ELECSCALE_DEWO_VID = 0x1a86;
    public static final int ELECSCALE_DEWO_PID = 0x7523;
    public static final int ELECSCALE_DEWO_BCDDEVICE = 0x254;

    // Checks if a UsbDevice is an elec scale device listed in the xml file, returns true if so
    public static boolean isElecScaleDevice(UsbDevice device) {
        // Stays false when neither XML file exists, so with no file no device is ever recognised.
        boolean result = false;

        if (isXmlFileExist()){
            result = isElecScaleDeviceByXmlFile(device);
        }

        return result;
    }

    // getDeviceNode
    public static String getDeviceNode() {
        // Stays null when neither XML file exists; otherwise it is the first /dev path found, in
        // the order entries appear in the file.
        String deviceNode = null;

        if (isXmlFileExist()){
            deviceNode = getDeviceByXmlFile();
        }

        return deviceNode;
    }         
    /**
     * Returns "/dev/" plus the tty name of the first matching entry in listFiles order, which File
     * does not guarantee to be sorted; null if /sys/class/tty can't be listed or nothing matches.
     */
    private static String getCharNodeByUSBid(int idVendor, int idProduct){
        final String USB_SERIAL_DIR = "/sys/class/tty/";
        File usbDir = new File(USB_SERIAL_DIR);
        File[] usbFiles = usbDir.listFiles();

        if(null == usbFiles){
            return null;
        }
        
        for (File usbFile : usbFiles) {
            try {
                String filename = usbFile.getName();
                if (filename.startsWith("ttyACM")) {
                    // sysfs holds the ids as hex text, hence radix 16. For ttyACM entries the USB
                    // device attributes are read three directories above the tty entry. If an
                    // attribute is missing or not hex, readDevNode returns null or parseInt
                    // throws, and the catch below passes over this entry.
                    int vid = Integer.parseInt(readDevNode(usbFile.getAbsolutePath() + "/../../../idVendor"), 16);
                    // The pid and bcd reads run even after a vid mismatch, and any of the three
                    // failing drops the entry through the catch.
                    int pid = Integer.parseInt(readDevNode(usbFile.getAbsolutePath() + "/../../../idProduct"), 16);
                    // bcdDevice is parsed as hex too, so the text "0254" matches
                    // ELECSCALE_DEWO_BCDDEVICE and that device is passed over.
                    int bcd = Integer.parseInt(readDevNode(usbFile.getAbsolutePath() + "/../../../bcdDevice"), 16);
                    // devices with bcdDevice 0x254 are skipped
                    if (vid == idVendor && pid == idProduct && ELECSCALE_DEWO_BCDDEVICE != bcd) {
                        // For example, a ttyACM0 whose idVendor reads "1a86" and idProduct "7523"
                        // matches ids 0x1a86 and 0x7523 and yields "/dev/ttyACM0".
                        return "/dev/" + filename;
                    }
                } else if(filename.startsWith("ttyUSB")){
                    // ttyUSB entries sit one directory deeper in sysfs than ttyACM ones, so the
                    // USB attributes are read four levels up.
                    int vid = Integer.parseInt(readDevNode(usbFile.getAbsolutePath() + "/../../../../idVendor"), 16);
                    int pid = Integer.parseInt(readDevNode(usbFile.getAbsolutePath() + "/../../../../idProduct"), 16);
                    int bcd = Integer.parseInt(readDevNode(usbFile.getAbsolutePath() + "/../../../../bcdDevice"), 16);
                    // devices with bcdDevice 0x254 are skipped
                    if (vid == idVendor && pid == idProduct && ELECSCALE_DEWO_BCDDEVICE != bcd) {
                        return "/dev/" + filename;
                    }
                }
            } catch (Exception e) {
                // an entry whose USB ids can't be read is passed over
            }
        }
        return null;
    }
    /**
     * Returns only the first line, still carrying any trailing spaces, or null for an empty file
     * or an IOException; either way callers end up in the Integer.parseInt failure path.
     */
    private static String readDevNode(String filePath) {
        String line = null;
        try (BufferedReader tmpReader = new BufferedReader(new FileReader(new File(filePath)))) {
            line = tmpReader.readLine();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return line;
    }

    /**
     * A single lookup with no retry, so a node that shows up a few milliseconds later reads as not
     * connected.
     */
    public static boolean isDeviceConnected(){
        return getDeviceNode() != null;
    }

    public static String getDeviceNodeAddress(){
        return getDeviceNode();
    }

    /**
     * Stops at the first non-null node; after the last failed try it still sleeps once before
     * returning null.
     */
    public static String getDeviceNodeAddressTimes(){
        String node = null;
        for(int index=0; index<ELECSCALE_GET_NODE_RETRY; index++){
            node = getDeviceNode();
            if(null != node){
                break;
            }
            SystemClock.sleep(ELECSCALE_GET_NODE_INTERVAL);
        }
        return node;
    }

    // getNodeInfoByUSBid
    private static NodesInfo getNodeInfoByUSBid(int idVendor, int idProduct){
        // Returned as is when nothing matches, so callers get an empty NodesInfo rather than null.
        NodesInfo nodesInfo = new NodesInfo();

        final String USB_SERIAL_DIR = "/sys/class/tty/";
        File usbDir = new File(USB_SERIAL_DIR);
        File[] usbFiles = usbDir.listFiles();

        if(null == usbFiles){
            // Also reached when /sys/class/tty is missing or unreadable, since listFiles then
            // gives null.
            return nodesInfo;
        }
        
        for (File usbFile : usbFiles) {
            try {
                String filename = usbFile.getName();
                if (filename.startsWith("ttyACM")) {
                    int vid = Integer.parseInt(readDevNode(usbFile.getAbsolutePath() + "/../../../idVendor"), 16);
                    int pid = Integer.parseInt(readDevNode(usbFile.getAbsolutePath() + "/../../../idProduct"), 16);
                    int bcd = Integer.parseInt(readDevNode(usbFile.getAbsolutePath() + "/../../../bcdDevice"), 16);
                    // devices with bcdDevice 0x254 are skipped
                    if (vid == idVendor && pid == idProduct && ELECSCALE_DEWO_BCDDEVICE != bcd) {
                        // The ids are stored as the ints parsed from sysfs, which equal the
                        // requested ones here.
                        nodesInfo.devicenode    = "/dev/" + filename;
                        nodesInfo.idvendor      = vid;
                        nodesInfo.idproduct     = pid;
                        return nodesInfo;
                    }
                } else if(filename.startsWith("ttyUSB")){
                    int vid = Integer.parseInt(readDevNode(usbFile.getAbsolutePath() + "/../../../../idVendor"), 16);
                    int pid = Integer.parseInt(readDevNode(usbFile.getAbsolutePath() + "/../../../../idProduct"), 16);
                    int bcd = Integer.parseInt(readDevNode(usbFile.getAbsolutePath() + "/../../../../bcdDevice"), 16);
                    // devices with bcdDevice 0x254 are skipped
                    if (vid == idVendor && pid == idProduct && ELECSCALE_DEWO_BCDDEVICE != bcd) {
                        nodesInfo.devicenode    = "/dev/" + filename;
                        nodesInfo.idvendor      = vid;
                        nodesInfo.idproduct     = pid;
                        return nodesInfo;
                    }
                }
            } catch (Exception e) {
                // an entry whose USB ids can't be read is passed over
            }
        }
        return nodesInfo;
    }
    private static NodesInfo getDeviceNodeInfoByXmlFile() {
        // Entries are tried in file order and the first one with a found node wins; entries whose
        // ids don't parse are logged and skipped.
        NodesInfo nodesInfo = new NodesInfo();
        List<Map> mIDItemsList = new ArrayList<Map>();
        int idvendor = ELECSCALE_ID_INVALID;
        int idproduct = ELECSCALE_ID_INVALID;
        String xmlFilePath = getXmlFilePath();

        if ((null != xmlFilePath) && (!"".equals(xmlFilePath))){
            mIDItemsList = getXmlItemsList(xmlFilePath);
            if ((null != mIDItemsList) && (0 != mIDItemsList.size())) {
                for(int index = 0; index < mIDItemsList.size(); index++){
                    idvendor = convertStringToHex((String)mIDItemsList.get(index).get(ELECSCALE_ID_VENDOR_LABLE));
                    idproduct = convertStringToHex((String)mIDItemsList.get(index).get(ELECSCALE_ID_PRODUCT_LABLE));
                    if ((ELECSCALE_ID_INVALID != idvendor) && (ELECSCALE_ID_INVALID != idproduct)) { 
                        // Replaces nodesInfo on every valid entry, so after a full miss the last
                        // empty result is what gets returned.
                        nodesInfo = getNodeInfoByUSBid(idvendor, idproduct);
                        if (null != nodesInfo.devicenode){
                            return nodesInfo;
                        }
                    }
                    else {                       
                        Log.d(TAG, "getDeviceNodeInfoByXmlFile --> get the incorrect data. idvendor: " 
                                                + idvendor + " idproduct: " + idproduct);
                    }
                }
            }
            else {
                Log.d(TAG, "getDeviceNodeInfoByXmlFile --> There is no item in xml file: " + xmlFilePath);
            }
        }
        else {
            Log.d(TAG, "getDeviceNodeInfoByXmlFile --> Do not have any elecscale xml file.");
        }
        return nodesInfo;
    }
    /**
     * Unlike getDeviceNodeInfoByXmlFile, this turns the no-match case into null, which the retry
     * loop in getDeviceNodeInfoTimes relies on.
     */
    public static NodesInfo getDeviceNodeInfo() {
        NodesInfo nodesInfo = new NodesInfo();
        if (isXmlFileExist()){
            nodesInfo = getDeviceNodeInfoByXmlFile();
            if (null != nodesInfo && null != nodesInfo.devicenode){
                return nodesInfo;
            }
        }
        return null;
    }
    /**
     * Same schedule as getDeviceNodeAddressTimes: up to 9 tries, 5 ms apart, returning null if all
     * fail.
     */
    public static NodesInfo getDeviceNodeInfoTimes(){
        NodesInfo nodesInfo = null;
        for(int index=0; index<ELECSCALE_GET_NODE_RETRY; index++){
            nodesInfo  = getDeviceNodeInfo();
            if(null != nodesInfo){
                break;
            }
            SystemClock.sleep(ELECSCALE_GET_NODE_INTERVAL);
        }
        return nodesInfo;
    }

    // basic methord
    public static boolean isFileExist(String filePath){
        File checkFile = new File(filePath);
        boolean state = false;

        if(checkFile.exists() && checkFile.isFile()){
            state = true;
        }
        return state;
    }
    /**
     * An empty string passes, because the loop never runs; convertStringToHex checks the length
     * first for that reason.
     */
    private static boolean isHexString(String src) {
        if ( null == src ) {
            return false;
        }
        for (int index = 0; index < src.length(); index++) {
            // Only ASCII hex digits pass; a leading "0x" fails at the 'x', so the XML must hold
            // bare digits such as "1a86".
            if ((((src.charAt(index) >= '0') && (src.charAt(index) <= '9')) 
              || ((src.charAt(index) >= 'a') && (src.charAt(index) <= 'f'))
              || ((src.charAt(index) >= 'A') && (src.charAt(index) <= 'F')))) {
                ;
            } else {
                return false;
            }
        }          
        return true;
    }
    public static String filterOutInVisableString(String srcString){
        // Because \s* can match an empty run, the effect of replaceAll is to delete every
        // whitespace character anywhere in the string, e.g. " 1a 86\n" becomes "1a86".
        Pattern INVISABLE = Pattern.compile("\\s*|\t|\r|\n");
        // Null input therefore yields an empty string, never null.
        String target = "";

        if (null != srcString) {
            Matcher m = INVISABLE.matcher(srcString);
            target = m.replaceAll("");
        }

        return target;
    }
    /**
     * Returns -1 for null, empty, whitespace-only or non-hex text; otherwise the value read as
     * hex, e.g. "7523" gives 0x7523 (29987).
     */
    private static int convertStringToHex(String srcString){
        int hexValue = ELECSCALE_ID_INVALID;

        if (null != srcString){
            String filtered = filterOutInVisableString(srcString);
            if ((0 != filtered.length()) && isHexString(filtered)){
                hexValue = Integer.valueOf(filtered, 16);
            }
        }

        return hexValue;
    }

    /**
     * Returns "" rather than null when neither file exists, which is why callers test for both.
     */
    public static String getXmlFilePath(){
        String str = "";

        if (isFileExist(ELECSCALE_XML_EXTERNAL_PATH)){
            str = ELECSCALE_XML_EXTERNAL_PATH;
        }
        else if (isFileExist(ELECSCALE_XML_INTERNAL_PATH)){
            str = ELECSCALE_XML_INTERNAL_PATH;
        }
        else{
            Log.d(TAG, "Do not hava any elecscale xml file exist.");
        }

        return str;
    }
    /**
     * Only checks that a file path was found; the callers then call getXmlFilePath again
     * themselves.
     */
    private static boolean isXmlFileExist(){
        String filePath = getXmlFilePath();

        if ((null == filePath) || ("".equals(filePath))){
            return false;
        }
        return true;
    }
    /**
     * Returns "" when no file exists. Otherwise it returns the version attribute of the last
     * XmlVersion start tag, which is null if that tag lacks the attribute.
     */
    public static String getXmlVersion(){
        String xmlVersion = "";
        String filePath;
        FileInputStream mFileInputStream = null;

        // open with xmlpull decode
        filePath = getXmlFilePath();
        // A parse error is logged and the value found before it is kept, so a broken file can
        // still give a version or "".
        if ((null != filePath) && (!"".equals(filePath))){
            try{
                XmlPullParserFactory   mXmlPullParserFactory = XmlPullParserFactory.newInstance();
                XmlPullParser          mXmlPullParser = mXmlPullParserFactory.newPullParser();

                mFileInputStream = new FileInputStream(filePath);
                mXmlPullParser.setInput(mFileInputStream, "utf-8");

                int mEventType = mXmlPullParser.getEventType();
                // Only START_TAG events matter here; other event types fall through the switch and
                // the loop just advances.
                while (mEventType != XmlPullParser.END_DOCUMENT) {
                    switch (mEventType) {
                        case XmlPullParser.START_DOCUMENT:
                            break;
                        case XmlPullParser.START_TAG:
                            String nameStart = mXmlPullParser.getName();
                            if (nameStart.equals("XmlVersion")) {
                                xmlVersion = mXmlPullParser.getAttributeValue(null, "version");
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            break;
                    }
                    mEventType = mXmlPullParser.next();
                } 
            }
            catch (Exception e) {
                Log.e(TAG, "getXmlVersion Exception. " + e);
            }
            finally {
                if (null != mFileInputStream) {
                    try {
                        mFileInputStream.close();
                    } catch (IOException ioe) {
                        Log.e(TAG, "getXmlVersion mFileInputStream close IOException. " + ioe);
                    }
                }
            }
        }
        return xmlVersion;
    }
    /**
     * Holds the raw attribute strings of one IdGroup; a missing attribute stays null, and
     * convertStringToHex later maps it to -1.
     */
    private static class IDItems {
        String idvendor;
        String idproduct;
        String description;
    }
    /**
     * Returns null only for a null path; on a parse or I/O error it logs and returns the entries
     * collected so far, possibly an empty list.
     */
    private static List getXmlItemsList(String filePath) {
        if (null == filePath) {
            Log.w(TAG, "getXmlItemsList filePath is null.");
            return null;
        }

        List<Map> mList = new ArrayList<Map>();
        IDItems idItems = null;
        FileInputStream mFileInputStream = null;

        try {
            // open with xmlpull decode
            XmlPullParserFactory   mXmlPullParserFactory = XmlPullParserFactory.newInstance();
            XmlPullParser          mXmlPullParser = mXmlPullParserFactory.newPullParser();

            mFileInputStream = new FileInputStream(filePath);
            mXmlPullParser.setInput(mFileInputStream, "utf-8");

            int mEventType = mXmlPullParser.getEventType();
            while (mEventType != XmlPullParser.END_DOCUMENT) {
                switch (mEventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        String nameStart = mXmlPullParser.getName();

                        if (nameStart.equals("IdGroup")) {
                            // A fresh holder is made for each IdGroup start tag, so its attributes
                            // are read when the tag opens and saved when it closes.
                            idItems = new IDItems();
                            idItems.idvendor = mXmlPullParser.getAttributeValue(null, "VendorId");
                            idItems.idproduct = mXmlPullParser.getAttributeValue(null, "ProductId");
                            idItems.description = mXmlPullParser.getAttributeValue(null, "Description");
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        String nameEnd = mXmlPullParser.getName();

                        // This skips end tags seen before the first IdGroup has opened, when
                        // idItems is still null.
                        if (null != idItems) {
                            if (nameEnd.equals("IdGroup")) {
                                // Entries are added in document order, and that order decides
                                // which pair the lookups try first.
                                addIDItem(mList, idItems);
                            }
                        }
                        break;
                }
                mEventType = mXmlPullParser.next();
            } 
        }
        catch (Exception e) {
            Log.e(TAG, "getXmlItemsList Exception. " + e);
        }
        finally {
            if (null != mFileInputStream) {
                try {
                    mFileInputStream.close();
                } catch (IOException ioe) {
                    Log.e(TAG, "getXmlItemsList mFileInputStream close IOException. " + ioe);
                }
            }
        }

        return mList;
    }
    /**
     * Wraps one IdGroup's three strings in a map under the label keys and appends it; null values
     * are stored as is, since HashMap allows them.
     */
    private static void addIDItem(List<Map> data, IDItems iditems) {
        Map<String, Object> temp = new HashMap<String, Object>();

        String idVendor = iditems.idvendor;
        String idProduct = iditems.idproduct;
        String description = iditems.description;

        temp.put(ELECSCALE_ID_VENDOR_LABLE, idVendor);
        temp.put(ELECSCALE_ID_PRODUCT_LABLE, idProduct);
        temp.put(ELECSCALE_ID_DESCRIPTION_LABLE, description);

        data.add(temp);
    }
    /**
     * Returns true on the first valid entry whose ids equal the device's; a file with no valid
     * matching entry gives false.
     */
    private static boolean isElecScaleDeviceByXmlFile(UsbDevice device) {
        List<Map> mIDItemsList = new ArrayList<Map>();
        int idvendor = ELECSCALE_ID_INVALID;
        int idproduct = ELECSCALE_ID_INVALID;
        String xmlFilePath = getXmlFilePath();

        if ((null != xmlFilePath) && (!"".equals(xmlFilePath))){
            mIDItemsList = getXmlItemsList(xmlFilePath);

            if ((null != mIDItemsList) && (0 != mIDItemsList.size())) {
                for(int index = 0; index < mIDItemsList.size(); index++){
                    // The cast is needed because the lists hold raw Map types; the values are the
                    // attribute strings put there by addIDItem.
                    idvendor = convertStringToHex((String)mIDItemsList.get(index).get(ELECSCALE_ID_VENDOR_LABLE));
                    idproduct = convertStringToHex((String)mIDItemsList.get(index).get(ELECSCALE_ID_PRODUCT_LABLE));
                    if ((ELECSCALE_ID_INVALID != idvendor) && (ELECSCALE_ID_INVALID != idproduct)) { 
                        // Matches on vendor and product id only; the bcdDevice 0x254 exclusion used
                        // by the node lookups does not apply here.
                        if((idvendor == device.getVendorId()) && (idproduct == device.getProductId())){
                            return true;
                        }
                    }
                    else {
                        Log.d(TAG, "isElecScaleDeviceByXmlFile --> get the incorrect data. idvendor: " 
                                                + idvendor + " idproduct: " + idproduct);
                    }
                }
            }
            else {
                Log.d(TAG, "isElecScaleDeviceByXmlFile --> There is no item in xml file: " + xmlFilePath);
            }
        }
        else {
            Log.d(TAG, "isElecScaleDeviceByXmlFile --> Do not have any elecscale xml file.");
        }

        return false;
    }
    /**
     * Same loop as getDeviceNodeInfoByXmlFile, but it returns only the /dev path of the first
     * entry that has a matching tty.
     */
    private static String getDeviceByXmlFile() {
        String deviceNode = null;
        List<Map> mIDItemsList = new ArrayList<Map>();
        int idvendor = ELECSCALE_ID_INVALID;
        int idproduct = ELECSCALE_ID_INVALID;
        String xmlFilePath = getXmlFilePath();

        if ((null != xmlFilePath) && (!"".equals(xmlFilePath))){
            mIDItemsList = getXmlItemsList(xmlFilePath);
            if ((null != mIDItemsList) && (0 != mIDItemsList.size())) {
                for(int index = 0; index < mIDItemsList.size(); index++){
                    idvendor = convertStringToHex((String)mIDItemsList.get(index).get(ELECSCALE_ID_VENDOR_LABLE));
                    idproduct = convertStringToHex((String)mIDItemsList.get(index).get(ELECSCALE_ID_PRODUCT_LABLE));
                    if ((ELECSCALE_ID_INVALID != idvendor) && (ELECSCALE_ID_INVALID != idproduct)) { 
                        // For each valid pair this rescans all of /sys/class/tty, so the cost
                        // grows with entries times tty nodes.
                        deviceNode = getCharNodeByUSBid(idvendor, idproduct);
                        if (null != deviceNode){
                            return deviceNode;
                        }
                    }
                    else {
                        Log.d(TAG, "getDeviceByXmlFile --> get the incorrect data. idvendor: " 
                                                + idvendor + " idproduct: " + idproduct);
                    }
                }
            }
            else {
                Log.d(TAG, "getDeviceByXmlFile --> There is no item in xml file: " + xmlFilePath);
            }
        }
        else {
            Log.d(TAG, "getDeviceByXmlFile --> Do not have any elecscale xml file.");
        }
        return deviceNode;
    }
    // CRC-16 with polynomial 0x1021 and initial value 0, returned high byte first
    public static byte[] calsCheckSumTScale(byte msg[]){
        int i, j;
        short current;
        short crc = 0;

        for(i=0; i< msg.length; i++){
            // The byte is sign-extended to int and shifted, and the short cast keeps the low 16
            // bits, so the data byte ends up as the high byte of current.
            current = (short) (msg[i] << 8);
            for(j=0; j<8; j++){
                // A negative short means bit 15 is set, so this tests whether the top bits of crc
                // and of the current data bit differ, processing each byte most significant bit
                // first.
                if ((short) (crc ^ current) < 0) 
                    crc = (short) ((crc << 1) ^ 0x1021);
                else
                    crc <<= 1;
                // For msg {0x01}: current starts at 0x0100 and crc stays 0 for seven rounds; on
                // the eighth, current is 0x8000, so crc becomes 0x1021 and the result is {0x10,
                // 0x21}.
                current <<= 1;
            }
        }
        byte[] checksum = new byte[2];
        // The arithmetic shift sign-extends, but the byte cast keeps only bits 8 to 15, so the
        // high byte comes out right either way.
        checksum[0] = (byte) (crc >> 8);
        checksum[1] = (byte) (crc & 0xFF);
        return checksum;
    }
}
