/*
 * Locates the serial device node of a USB digital display by reading a list of vendor/product id
 * pairs from an XML file and matching them against the USB devices behind the tty entries in
 * sysfs. The XML path is chosen by getXmlFilePath, with the sdcard copy taking priority over the
 * system copy; getXmlItemsList parses the file into maps, and convertStringToHex turns each id
 * string into an int. The sysfs scan then returns a "/dev/tty..." path for the first matching
 * entry, or the same path with its ids. No state is kept between calls, so every public call
 * re-reads both the XML file and sysfs. The retry variants poll up to nine times with a short
 * sleep in between.
 */
package com.lanrolor.hcdpos.digitaldisplay;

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

public class DigitalDisplayUtil {
    
    private static final String TAG = "HCDPOSJAR.DigitalDisplayUtil";
    
    private static final String DIGITAL_DISPLAY_XML_INTERNAL_PATH="/system/etc/machine_elecscale.xml";
    private static final String DIGITAL_DISPLAY_XML_EXTERNAL_PATH = "/sdcard/etc/machine_elecscale.xml";
    /**
     * Map keys used by addIDItem and read back by the matching loops; they are not the XML
     * attribute names, which are "VendorId", "ProductId" and "Description".
     */
    private static final String DIGITAL_DISPLAY_ID_VENDOR_LABLE = "idVendor";
    private static final String DIGITAL_DISPLAY_ID_PRODUCT_LABLE = "idProduct";
    private static final String DIGITAL_DISPLAY_ID_DESCRIPTION_LABLE = "Description";

    /**
     * Returned by convertStringToHex for null, empty or non-hex input; an XML entry with either id
     * equal to this is skipped.
     */
    private static final int DIGITAL_DISPLAY_ID_INVALID = -1;

    /**
     * Attempts made by the two retry methods; with a 5 ms sleep after each failed attempt, nine
     * failures cost at least 45 ms of sleeping.
     */
    private static final int DIGITAL_DISPLAY_GET_NODE_RETRY = 9;
    private static final int DIGITAL_DISPLAY_GET_NODE_INTERVAL = 5;//use sleep time = 5 ms
    
    public static final int DIGITAL_DISPLAY_DEWO_VID = 0x1a86;
    public static final int DIGITAL_DISPLAY_DEWO_PID = 0x7523;
    /**
     * A tty whose USB device reports this bcdDevice is never returned by the sysfs scans, even
     * when its vendor and product ids match an XML entry.
     */
    public static final int DIGITAL_DISPLAY_DEWO_BCDDEVICE = 0x254;
    
    
    /**
     * Result of getDeviceNodeInfo: the ids are set only together with devicenode, so an instance
     * without a node still holds 0 for both ids.
     */
    public static class NodesInfo{
        public int idvendor;
        public int idproduct;
        public String devicenode;
    }
    
    /**
     * Raw attribute strings of one IdGroup element, held until its end tag is reached; any field
     * is null when its attribute is absent.
     */
    private static class IDItems{
        String idvendor;
        String idproduct;
        String description;
    }

    
    /**
     * Matches only the USB vendor and product ids against the XML entries; unlike the sysfs scans,
     * it does not apply the bcdDevice exclusion. Without any XML file it answers false.
     */
    public static boolean isDigitalDisplayDevice(UsbDevice d){
        boolean retval = false;
        if(isXmlFileExist()){
            retval=isDigitalDisplayDeviceByXmlFile(d);
        }
        return retval;
    }



    /**
     * get digital display device node by xml file.
     */
    public static String getDeviceNode(){
        String retnodes = null;
        if(isXmlFileExist()){
            retnodes = getDeviceByXmlFile();
        }
        return retnodes;
    }
    //get node by idvendor,idproduct
    private static String getCharNodeByUSBid(int idVendor, int idProduct) {
        String USB_SERIAL_DIR = "/sys/class/tty/";
        File usbdir = new File(USB_SERIAL_DIR);
        File[] files = usbdir.listFiles();
        if(null == files){
            return null;
        }
        for(File file : files){
            try {
                String filename = file.getName();
                if(filename.startsWith("ttyACM")){
                    
                    int productid = Integer.parseInt(readDevNode(file.getAbsolutePath()+"/../../../idProduct"), 16);
                    int vendorid = Integer.parseInt(readDevNode(file.getAbsolutePath()+"/../../../idVendor"), 16);
                    int deviceid = Integer.parseInt(readDevNode(file.getAbsolutePath()+"/../../../bcdDevice"), 16);
                    
                    if(vendorid == idVendor && productid == idProduct && deviceid != DIGITAL_DISPLAY_DEWO_BCDDEVICE){
                        return "/dev/"+filename;
                    }
                }else if(filename.startsWith("ttyUSB")){
                    int productid = Integer.parseInt(readDevNode(file.getAbsolutePath()+"/../../../../idProduct"), 16);
                    int vendorid = Integer.parseInt(readDevNode(file.getAbsolutePath()+"/../../../../idVendor"), 16);
                    int deviceid = Integer.parseInt(readDevNode(file.getAbsolutePath()+"/../../../../bcdDevice"), 16);
                    if(vendorid == idVendor && productid == idProduct && deviceid != DIGITAL_DISPLAY_DEWO_BCDDEVICE){
                        return "/dev/"+filename;
                    }
                }
            } catch (Exception e) {
                // an entry whose USB ids can't be read is passed over
            }
        }
        

        return null;
        
    }
    /**
     * Returns only the first line of the file, or null when the file is empty or can't be read;
     * callers rely on the parse of that null failing.
     */
    private static String readDevNode(String filePath){
        String node = null;
        try (BufferedReader sysfsReader = new BufferedReader(new FileReader(new File(filePath)))) {
            node = sysfsReader.readLine();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return node;
    }

    /**
     * get digital display device connecting state by xml file.
     */
    public static boolean isDeviceConnected(){
        // Runs one full XML read and sysfs scan with no retry, so a device still enumerating may
        // show as not connected.
        String nodes = getDeviceNode();
        return (nodes!=null);
    }

    
    
    /**
     * get node by Brute-force,it will try DIGITAL_DISPLAY_GET_NODE_RETRY times to get nodes,if still fail ,
     * return null.
     */
    public static String getDeviceNodeAddressTimes(){
        String nodesname = null;
        // The sleep runs after every failed attempt, including the last, so total waiting is 9 × 5
        // ms plus the cost of nine XML reads and sysfs scans.
        for(int i=0;i<DIGITAL_DISPLAY_GET_NODE_RETRY;i++){
            nodesname = getDeviceNode();
            if(null != nodesname){
                break;
            }
            SystemClock.sleep(DIGITAL_DISPLAY_GET_NODE_INTERVAL);
        } 
        return nodesname;
    }
    
    /**
     * Single attempt, identical to getDeviceNode; use getDeviceNodeAddressTimes when the device
     * may still be appearing.
     */
    public static String getDeviceNodeAddress(){
        return getDeviceNode();
    }

    //get node by idvendor,idproduct
    private static NodesInfo getNodeInfoByUSBid(int idVendor, int idProduct) {
        NodesInfo nodesInfo = new NodesInfo();
        String USB_SERIAL_DIR = "/sys/class/tty/";
        File usbdir = new File(USB_SERIAL_DIR);
        File[] files = usbdir.listFiles();
        if(null == files){
            return nodesInfo;
        }
        for(File file : files){
            try {
                String filename = file.getName();
                if(filename.startsWith("ttyACM")){
                    int vendorid = Integer.parseInt(readDevNode(file.getAbsolutePath()+"/../../../idVendor"), 16);
                    int productid = Integer.parseInt(readDevNode(file.getAbsolutePath()+"/../../../idProduct"), 16);
                    int deviceid = Integer.parseInt(readDevNode(file.getAbsolutePath()+"/../../../bcdDevice"), 16);
                    
                    if(vendorid == idVendor && productid == idProduct && deviceid != DIGITAL_DISPLAY_DEWO_BCDDEVICE){
                        nodesInfo.devicenode = "/dev/"+filename;
                        nodesInfo.idvendor = vendorid;
                        nodesInfo.idproduct = productid;
                        return nodesInfo;
                    }
                }else if(filename.startsWith("ttyUSB")){
                    int vendorid = Integer.parseInt(readDevNode(file.getAbsolutePath()+"/../../../../idVendor"), 16);
                    int productid = Integer.parseInt(readDevNode(file.getAbsolutePath()+"/../../../../idProduct"), 16);
                    int deviceid = Integer.parseInt(readDevNode(file.getAbsolutePath()+"/../../../../bcdDevice"), 16);
                    
                    if(vendorid == idVendor && productid == idProduct && deviceid != DIGITAL_DISPLAY_DEWO_BCDDEVICE){
                        nodesInfo.devicenode = "/dev/"+filename;
                        nodesInfo.idvendor = vendorid;
                        nodesInfo.idproduct = productid;
                        return nodesInfo;
                    }
                }
            } catch (Exception e) {
                // an entry whose USB ids can't be read is passed over
            }
        }
        

        return nodesInfo;
    }
    /**
     * get VendorID , ProductID and Node
     */
    private static NodesInfo getDeviceNodeInfoByXmlFile(){
        // Never returns null; every failure path returns an empty NodesInfo, which
        // getDeviceNodeInfo turns into null.
        NodesInfo retnode = new NodesInfo();
        List<Map> mIDItemsList = new ArrayList<Map>();

        String xmlFilePath = getXmlFilePath();
        if( (null == xmlFilePath) || ("".equals(xmlFilePath))){
            Log.d(TAG,"getDeviceNodeInfoByXmlFile --> Do not have any elecscale xml file.");
            return retnode;
        }
        mIDItemsList = getXmlItemsList(xmlFilePath);
        
        if((null == mIDItemsList)||(0 == mIDItemsList.size())){
            Log.d(TAG,"getDeviceNodeInfoByXmlFile --> There is no item in xml file: "+xmlFilePath);
            
            return retnode;
        }

        // XML entries are tried in file order, so the first entry with a present tty wins. retnode
        // is replaced on each iteration, so when no entry matches, the value left is the empty
        // result of the last entry scanned.
        for(int index=0; index<mIDItemsList.size(); index++){
            int idvendor = convertStringToHex((String) mIDItemsList.get(index).get(DIGITAL_DISPLAY_ID_VENDOR_LABLE));
            int idproduct = convertStringToHex((String) mIDItemsList.get(index).get(DIGITAL_DISPLAY_ID_PRODUCT_LABLE));
            if((DIGITAL_DISPLAY_ID_INVALID == idvendor)||(DIGITAL_DISPLAY_ID_INVALID == idproduct)){
                Log.d(TAG,"getDeviceNodeInfoByXmlFile --> get the incorrect data. idvendor: "+idvendor+" idproduct: "+idproduct);
                continue;
            }
            retnode = getNodeInfoByUSBid(idvendor, idproduct);
            
            if(null!=retnode.devicenode){
                break;
            }
        }
        return retnode;
    }
    
    /**
     * get node by xml
     */
    public static NodesInfo getDeviceNodeInfo(){
        // Turns the "no node" result, an empty NodesInfo, into null, so callers and
        // getDeviceNodeInfoTimes only need a null check.
        NodesInfo retnodes = new NodesInfo();
        if(isXmlFileExist()){
            retnodes = getDeviceNodeInfoByXmlFile();
            if(null != retnodes){
                if(null != retnodes.devicenode){
                    return retnodes;
                }
            }
        }
        return null;
    }
    
    /**
     * get digital display device nodes by brute-force,it will attempt retry to connecting device times,if 
     * fail ,return null.
     */
    public static NodesInfo getDeviceNodeInfoTimes(){
        NodesInfo retNodes = null;
        // Stops at the first non-null result; the result is null only after all nine attempts
        // fail, and the time spent matches getDeviceNodeAddressTimes.
        for(int i=0;i<DIGITAL_DISPLAY_GET_NODE_RETRY;i++){
            retNodes = getDeviceNodeInfo();
            if(null != retNodes){
                break;
            }
            SystemClock.sleep(DIGITAL_DISPLAY_GET_NODE_INTERVAL);
        }
        return retNodes;
    }
    
    /**
     * A directory at the path counts as absent, because isFile must also hold.
     */
    public static boolean isFileExist(String filepath){
        File recheck = new File(filepath);
        if(recheck.exists()&&recheck.isFile())
            return true;
        return false;
    }
    
    /**
     * check it is a string with pure hex character.
     */
    private static boolean isHexString(String src){
        // An empty string passes this check because the loop never runs, which is why
        // convertStringToHex tests isEmpty first.
        if(null == src){
            return false;
        }
        
        for(int i=0;i<src.length();i++){
            if(((src.charAt(i)<='9')&&(src.charAt(i)>='0'))||((src.charAt(i)<='f')&&(src.charAt(i)>='a'))||((src.charAt(i)<='F')&&(src.charAt(i)>='A'))){
                ;
            }else {
                return false;
            }
        }
        return true;
    }
    
    /**
     * this will filter some invisible character after xml field.
     */
    public static String filterOutInVisableString(String src){
        // Each match of \s is removed wherever it occurs, including inside the value, so " 1a
        // 86\n" becomes "1a86". The \s* alternative also matches empty positions, and replacing
        // those with "" leaves the text unchanged. A null input yields "".
        Pattern INVISABLE = Pattern.compile("\\s*|\t|\r|\n");//filter invisable string
        String retval = "";
        if(null != src){
            Matcher m = INVISABLE.matcher(src);
            retval = m.replaceAll("");// here will filter some invisible at begin and after valid string. 
        }
        return retval;
    }

    /**
     * convert string which like "1fc9" to int data.
     */
    private static int convertStringToHex(String src){
        // Example: "0x1a86" contains 'x', fails isHexString and yields -1, while "1A86" yields
        // 6790. A value too large for an int, such as nine hex digits, makes Integer.valueOf throw
        // NumberFormatException out of this method.
        int retval = DIGITAL_DISPLAY_ID_INVALID;
        if(null != src){
            String safestring = filterOutInVisableString(src);
            if(!safestring.isEmpty() && isHexString(safestring)){
                retval =  Integer.valueOf(safestring, 16);
            }
            else{
                retval =  DIGITAL_DISPLAY_ID_INVALID;
            }
        }
        return retval;
    }

    /**
     * The external path is checked first, so a file there overrides the system copy. This method
     * returns "" rather than null when neither file exists, so the empty check in callers is the
     * one that matters.
     */
    public static String getXmlFilePath(){
        String xmlfilepath = "";
        if(isFileExist(DIGITAL_DISPLAY_XML_EXTERNAL_PATH)){
            xmlfilepath = DIGITAL_DISPLAY_XML_EXTERNAL_PATH;
            
        }else if(isFileExist(DIGITAL_DISPLAY_XML_INTERNAL_PATH)){
            xmlfilepath = DIGITAL_DISPLAY_XML_INTERNAL_PATH;
        }else{
            Log.d(TAG,"Do not hava any elecscale xml file exist.");
        }
        return xmlfilepath;
    }

    /**
     * The XML path is resolved again on each call, so a file added or removed at runtime is
     * noticed on the next lookup.
     */
    private static boolean isXmlFileExist(){
        boolean retval = false;
        String xmlpath = getXmlFilePath();
        if((null == xmlpath) || ("".equals(xmlpath))){
            retval = false;
        }else {
            retval = true;
        }
        return retval;
    }
    
    /**
     * get version string from elecscale xml file.
     */
    public static String getXmlVersion(){
        // Returns "" when no XML file exists.
        String retxmlversion = "";
        String filePath = getXmlFilePath();
        if((null == filePath)||("".equals(filePath))){
            return retxmlversion;
        }
        
        FileInputStream mFileInputStream = null;
        try{
            XmlPullParserFactory mXmlPullParserFactory=XmlPullParserFactory.newInstance();
            XmlPullParser mXmlPullParser = mXmlPullParserFactory.newPullParser();
            mFileInputStream = new FileInputStream(filePath);
            mXmlPullParser.setInput(mFileInputStream, "utf-8");

            int mEventType = mXmlPullParser.getEventType();
            // Every XmlVersion tag is examined, so the last one in the file wins; a tag with no
            // version attribute sets the result to null, since getAttributeValue returns null for
            // a missing attribute.
            while (mEventType != XmlPullParser.END_DOCUMENT) {
                switch (mEventType)
                {
                    case XmlPullParser.START_DOCUMENT: // if the begin of XML file.
                    case XmlPullParser.END_DOCUMENT: //if it is the end of XML file.
                        break;
                        case XmlPullParser.START_TAG: // if it is the a begin label of XML file.
                            String nameStart = mXmlPullParser.getName();
                            if(nameStart.equals("XmlVersion")){
                                retxmlversion = mXmlPullParser.getAttributeValue(null, "version");// get the version of this XML
                            }
                            break;
                            case XmlPullParser.END_TAG: // if it is the a end label of XML file.
                                break;

                }
                mEventType = mXmlPullParser.next();
            }


        }catch (Exception e) {
            Log.e(TAG, "getXmlVersion Exception. "+e);
        }finally{
            if(null != mFileInputStream){
                try {
                    mFileInputStream.close();
                } catch (IOException e) {
                    Log.e(TAG, "getXmlVersion mFileInputStream close IOException. "+e);
                    
                }
            }
        }
        return retxmlversion;
    }

    /**
     * Returns null only for a null path. A parse error stops the loop and keeps every IdGroup
     * completed so far, so a damaged file can yield a partial list rather than an empty one.
     * Entries keep the file's order.
     */
    private static List getXmlItemsList(String filePath){
        if(null == filePath){
            Log.w(TAG, "getXmlItemsList filePath is null.");
            return null;
        }
        List<Map> mList = new ArrayList<Map>();

        FileInputStream mFileInputStream = null;
        try {
            XmlPullParserFactory mXmlPullParserFactory=XmlPullParserFactory.newInstance();
            XmlPullParser mXmlPullParser = mXmlPullParserFactory.newPullParser();
            mFileInputStream = new FileInputStream(filePath);
            mXmlPullParser.setInput(mFileInputStream, "utf-8");

            int mEventType = mXmlPullParser.getEventType();
            IDItems idItems = null;
            while (mEventType != XmlPullParser.END_DOCUMENT) {
                switch (mEventType)
                {
                    case XmlPullParser.START_DOCUMENT: // if the begin of XML file.
                        break;
                    case XmlPullParser.START_TAG: // if it is the a begin label of XML file.
                            String nameStart = mXmlPullParser.getName();
                            
                            // Each IdGroup start tag replaces the pending entry. Nested elements
                            // inside it don't affect it, because only IdGroup is examined.
                            if(nameStart.equals("IdGroup")){
                                idItems = new IDItems();
                                idItems.idvendor = mXmlPullParser.getAttributeValue(null, "VendorId");
                                idItems.idproduct = mXmlPullParser.getAttributeValue(null, "ProductId");
                                idItems.description = mXmlPullParser.getAttributeValue(null , "Description");
                            }
                            break;
                    case XmlPullParser.END_TAG: // if it is the a end label of XML file.
                            String nameEnd = mXmlPullParser.getName();
                            // The entry is committed only at the IdGroup end tag, so a group cut
                            // off by a parse error is dropped. idItems is not cleared afterward,
                            // but only an IdGroup end tag adds it, and each group start creates a
                            // new object first.
                            if((idItems!=null)&&(nameEnd.equals("IdGroup"))){
                                addIDItem(mList , idItems);
                            }
                            break;
                    case XmlPullParser.END_DOCUMENT: //if it is the end of XML file.
                        break;
                    default:
                        break;
                }
                mEventType = mXmlPullParser.next();
            }
            
        }catch (Exception e) {
            Log.e(TAG, "getXmlItemsList Exception. "+e);
        }finally {
            if(null != mFileInputStream){
                try {
                    mFileInputStream.close();
                } catch (IOException e) {
                     Log.e(TAG, "getXmlItemsList mFileInputStream close IOException. "+e);
                }
            }
        }
        return mList;
    }

    /**
     * Stores the attribute strings unconverted, null included; a missing VendorId or ProductId
     * becomes -1 later in convertStringToHex, and that entry is skipped.
     */
    private static void addIDItem(List<Map> data, IDItems iditems){
        Map<String, Object> temp = new HashMap<String, Object>();
        String idVendor = iditems.idvendor;
        String idProduct = iditems.idproduct;
        String description = iditems.description;
        temp.put(DIGITAL_DISPLAY_ID_VENDOR_LABLE, idVendor );
        temp.put(DIGITAL_DISPLAY_ID_PRODUCT_LABLE, idProduct);
        temp.put(DIGITAL_DISPLAY_ID_DESCRIPTION_LABLE, description);

        data.add(temp);
    } 
    
    
    
    private static boolean isDigitalDisplayDeviceByXmlFile(UsbDevice d){
        List<Map> mIDItemsList = new ArrayList<Map>();

        String xmlFilePath = getXmlFilePath();
        if( (null == xmlFilePath) || ("".equals(xmlFilePath))){
            Log.d(TAG,"isDigitalDisplayDeviceByXmlFile --> Do not have any elecscale xml file.");
            return false;
        }
        mIDItemsList = getXmlItemsList(xmlFilePath);
        if((null == mIDItemsList)||(0 == mIDItemsList.size())){
            Log.d(TAG,"isDigitalDisplayDeviceByXmlFile --> There is no item in xml file: "+xmlFilePath);
            return false;
        }

        for(int index=0; index<mIDItemsList.size(); index++){
            int idvendor = convertStringToHex((String) mIDItemsList.get(index).get(DIGITAL_DISPLAY_ID_VENDOR_LABLE));
            int idproduct = convertStringToHex((String) mIDItemsList.get(index).get(DIGITAL_DISPLAY_ID_PRODUCT_LABLE));
            if((DIGITAL_DISPLAY_ID_INVALID == idvendor)||(DIGITAL_DISPLAY_ID_INVALID == idproduct)){
                Log.d(TAG,"isDigitalDisplayDeviceByXmlFile --> get the incorrect data. idvendor: "+idvendor+" idproduct: "+idproduct);
                continue;
            }
            // Returns true on the first entry whose ids equal the device's; entries with
            // unparsable ids were already skipped above, so -1 never compares equal.
            if((idvendor == d.getVendorId())&&(idproduct == d.getProductId())){
                return true;
            }
        }
        return false;

    }

    /**
     * Path-only counterpart of getDeviceNodeInfoByXmlFile: same file lookup, same parsing, same
     * skipping of invalid ids and same file-order priority. It returns null when nothing matches.
     */
    private static String getDeviceByXmlFile(){
        String retnode = null;
        List<Map> mIDItemsList = new ArrayList<Map>();

        String xmlFilePath = getXmlFilePath();
        if( (null == xmlFilePath) || ("".equals(xmlFilePath))){
            Log.d(TAG,"getDeviceByXmlFile --> Do not have any elecscale xml file.");
            return retnode;
        }
        mIDItemsList = getXmlItemsList(xmlFilePath);
        if((null == mIDItemsList)||(0 == mIDItemsList.size())){
            Log.d(TAG,"getDeviceByXmlFile --> There is no item in xml file: "+xmlFilePath);
            return retnode;
        }

        for(int index=0; index<mIDItemsList.size(); index++){
            int idvendor = convertStringToHex((String) mIDItemsList.get(index).get(DIGITAL_DISPLAY_ID_VENDOR_LABLE));
            int idproduct = convertStringToHex((String) mIDItemsList.get(index).get(DIGITAL_DISPLAY_ID_PRODUCT_LABLE));
            if((DIGITAL_DISPLAY_ID_INVALID == idvendor)||(DIGITAL_DISPLAY_ID_INVALID == idproduct)){
                Log.d(TAG,"getDeviceByXmlFile --> get the incorrect data. idvendor: "+idvendor+" idproduct: "+idproduct);
                continue;
            }
            // Stops at the first entry with a present tty; later entries are not scanned, so two
            // connected displays listed in the XML resolve to the earlier-listed one.
            retnode = getCharNodeByUSBid(idvendor, idproduct);
            if(null!=retnode){
                break;
            }
        }
        return retnode;
    }

}
