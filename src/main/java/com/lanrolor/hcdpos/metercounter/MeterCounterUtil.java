/*
 * Finds the serial device node of a USB meter counter by matching USB vendor and product ids
 * against a fixed rule table. isMeterCounterDevice checks an already known UsbDevice against the
 * table. The node lookups scan /sys/class/tty for ttyACM and ttyUSB entries, read the idVendor,
 * idProduct and bcdDevice files a few directories above each entry, and return the matching /dev
 * path. The retrying variants repeat that scan up to nine times with a 5 ms sleep between tries.
 * Nothing is cached, so every call rescans sysfs.
 */
package com.lanrolor.hcdpos.metercounter;

import android.hardware.usb.UsbDevice;
import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class MeterCounterUtil {
    private static final String TAG = "HCDPOSJAR."+MeterCounterUtil.class.getSimpleName();
    private static final int METERCOUNTER_ID_INVALID = -1;
    private static final int METERCOUNTER_GET_NODE_RETRY = 9;//尝试获取9次
    private static final int METERCOUNTER_GET_NODE_INTERVAL = 5;//间隔时间5ms
    /**
     * Rule rows shorter than this are skipped by every loop over the table, so a malformed row
     * never causes an index exception.
     */
    private static final int METERCOUNTER_ID_MATCH_RULES_LENGTH = 2;//获取串口特征值的长度
    private static final int METERCOUNTER_ID_MATCH_RULES_INDEX_VENDOR = 0;//VID索引
    private static final int METERCOUNTER_ID_MATCH_RULES_INDEX_PRODUCT = 1;//PID索引
    //VID_PID 排列
    private static final  int[][] METERCOUNTER_ID_MATCH_RULES = {
            {0x10C4,0xEA60},
    };

    //USB检测
    public static boolean isMeterCounterDevice(UsbDevice device) {
        boolean result = false;
        // Returns true on the first rule whose vendor and product ids both equal the device's.
        // With the single rule, a device reporting 0x10C4 and 0xEA60 matches.
        for (int[] rule: METERCOUNTER_ID_MATCH_RULES) {
            if (rule.length >= METERCOUNTER_ID_MATCH_RULES_LENGTH) {
                //熟悉匹配规则中VID + PID
                if (rule[METERCOUNTER_ID_MATCH_RULES_INDEX_VENDOR] == device.getVendorId() && rule[METERCOUNTER_ID_MATCH_RULES_INDEX_PRODUCT] == device.getProductId()) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }
    //检测串口
    public static String getDeviceNode() {
        String deviceNode = null;
        // Rules are tried in table order, and the first one that yields a node wins; null means no
        // tty entry matched any rule.
        for (int[] rule: METERCOUNTER_ID_MATCH_RULES) {
            if (rule.length >= METERCOUNTER_ID_MATCH_RULES_LENGTH) {
                //熟悉匹配规则中VID + PID
                deviceNode = getCharNodeByUSBId(rule[METERCOUNTER_ID_MATCH_RULES_INDEX_VENDOR], rule[METERCOUNTER_ID_MATCH_RULES_INDEX_PRODUCT]);
                if (null != deviceNode) {
                    break;
                }

            }
        }
        return deviceNode;
    }

    //通过VID+PID的固定ID值，获取对应串口的名字
    private static String getCharNodeByUSBId(int idVendor, int idProduct) {
        final String USB_SERIAL_DIR = "/sys/class/tty/"; // 遍历所有的串口
        File usbDir = new File(USB_SERIAL_DIR);
        // listFiles returns null when the directory is missing or unreadable, which is reported as
        // no device.
        File[] usbFiles = usbDir.listFiles();
        if(null == usbFiles){
            return null;
        }
        for (File usbFile : usbFiles) {
            try {
                String fileName = usbFile.getName();
                // For ttyACM entries the id files are looked up three directory levels above the
                // tty entry, and for ttyUSB entries four levels up.
                if(fileName.startsWith("ttyACM")){
                    // A missing or non-hex id file makes parseInt throw, and the catch below
                    // passes over this entry. Values are hex, e.g. "10c4" gives 0x10C4.
                    int vid = Integer.parseInt(readDevNode(usbFile.getAbsolutePath() + "/../../../idVendor"), 16);
                    int pid = Integer.parseInt(readDevNode(usbFile.getAbsolutePath() + "/../../../idProduct"), 16);
                    // bcdDevice 必须可读，否则抛异常
                    Integer.parseInt(readDevNode(usbFile.getAbsolutePath() + "/../../../bcdDevice"), 16);
                    if((vid == idVendor) && (pid == idProduct)){
                        // The first match in listFiles order is returned, and that order is not
                        // guaranteed, so with two identical adapters either node may come back.
                        return "/dev/" + fileName;
                    }
                }else if(fileName.startsWith("ttyUSB")){
                    int vid = Integer.parseInt(readDevNode(usbFile.getAbsolutePath() + "/../../../../idVendor"), 16);
                    int pid = Integer.parseInt(readDevNode(usbFile.getAbsolutePath() + "/../../../../idProduct"), 16);
                    // As in the ttyACM branch, the parsed value is discarded; only a readable hex
                    // bcdDevice lets the entry match.
                    Integer.parseInt(readDevNode(usbFile.getAbsolutePath() + "/../../../../bcdDevice"), 16);
                    if((vid == idVendor) && (pid == idProduct)){
                        return "/dev/" + fileName;
                    }
                }
            } catch (Exception e) {
                // an entry whose USB ids can't be read is passed over
            }
        }
        return null;
    }

    /**
     * Returns only the first line of the file, or null if reading fails. A null then makes the
     * caller's Integer.parseInt throw NumberFormatException, which its catch treats as an
     * unreadable entry.
     */
    private static String readDevNode(String filePath) {
        String line = null;
        try (BufferedReader reader = new BufferedReader(new FileReader(new File(filePath)))) {
            line = reader.readLine();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return line;
    }

    /**
     * Runs a full sysfs scan on every call rather than using a stored state.
     */
    public static boolean isDeviceConnected() {
        String deviceNode = getDeviceNode();
        return deviceNode != null;
    }


    public static String getDeviceNodeAddress() {
        return getDeviceNode();
    }

    public static String getDeviceNodeAddressTimes(){
        String deviceNodeAddress = null;
        // Each failed attempt sleeps, including the last, so when nothing is found the call takes
        // at least 9 × 5 = 45 ms plus nine scans.
        for(int i = 0;i<METERCOUNTER_GET_NODE_RETRY;i++) {
            deviceNodeAddress = getDeviceNode();
            if (null != deviceNodeAddress) {
                break;
            }
            SystemClock.sleep(METERCOUNTER_GET_NODE_INTERVAL);
        }
        return deviceNodeAddress;
    }

    /**
     * A found node has devicenode set to its /dev path; otherwise devicenode stays null and both
     * ids stay 0.
     */
    public static class NodesInfo{
        public String devicenode;
        public int idvendor;
        public int idproduct;
    }

    //通过VID+PID的固定ID值，获取对应串口的名字
    private static NodesInfo getNodeInfoByUSBId(int idVendor, int idProduct) {
        // An empty NodesInfo is returned instead of null when nothing matches, so callers must
        // test devicenode rather than the reference.
        NodesInfo nodesInfo = new NodesInfo();
        final String USB_SERIAL_DIR = "/sys/class/tty/"; // 遍历所有的串口
        File usbDir = new File(USB_SERIAL_DIR);
        File[] usbFiles = usbDir.listFiles();
        if(null == usbFiles){
            return nodesInfo;
        }
        for (File usbFile : usbFiles) {
            try {
                String fileName = usbFile.getName();
                if(fileName.startsWith("ttyACM")){
                    int vid = Integer.parseInt(readDevNode(usbFile.getAbsolutePath() + "/../../../idVendor"), 16);
                    int pid = Integer.parseInt(readDevNode(usbFile.getAbsolutePath() + "/../../../idProduct"), 16);
                    Integer.parseInt(readDevNode(usbFile.getAbsolutePath() + "/../../../bcdDevice"), 16);
                    if((vid == idVendor) && (pid == idProduct)){
                        nodesInfo.devicenode = "/dev/" + fileName;
                        nodesInfo.idvendor = vid;
                        nodesInfo.idproduct = pid;
                        // Stops at the first matching entry, so later matches in the listing are
                        // ignored.
                        break;
                    }
                }else if(fileName.startsWith("ttyUSB")){
                    int vid = Integer.parseInt(readDevNode(usbFile.getAbsolutePath() + "/../../../../idVendor"), 16);
                    int pid = Integer.parseInt(readDevNode(usbFile.getAbsolutePath() + "/../../../../idProduct"), 16);
                    Integer.parseInt(readDevNode(usbFile.getAbsolutePath() + "/../../../../bcdDevice"), 16);
                    if((vid == idVendor) && (pid == idProduct)){
                        nodesInfo.devicenode = "/dev/" + fileName;
                        nodesInfo.idvendor = vid;
                        nodesInfo.idproduct = pid;
                        break;
                    }
                }
            } catch (Exception e) {
                // an entry whose USB ids can't be read is passed over
            }
        }
        return nodesInfo;
    }

    public static NodesInfo getDeviceNodeInfo () {
        NodesInfo nodesInfo = new NodesInfo();
        for (int[] rule: METERCOUNTER_ID_MATCH_RULES) {
            if (rule.length >= METERCOUNTER_ID_MATCH_RULES_LENGTH) {
                //熟悉匹配规则中VID + PID
                nodesInfo = getNodeInfoByUSBId(rule[METERCOUNTER_ID_MATCH_RULES_INDEX_VENDOR], rule[METERCOUNTER_ID_MATCH_RULES_INDEX_PRODUCT]);
                // An empty result is turned into null here, which is what the retry loop in
                // getDeviceNodeInfoTimes tests for.
                if ((null != nodesInfo)&&(null != nodesInfo.devicenode)) {
                    return nodesInfo;
                }
            }
        }
        return null;
    }

    //获取设备节点信息
    public static NodesInfo getDeviceNodeInfoTimes(){
        NodesInfo nodeInfo = null;
        // Same timing as getDeviceNodeAddressTimes: up to nine scans with 5 ms sleeps, and it
        // returns null if every attempt fails.
        for(int i = 0;i<METERCOUNTER_GET_NODE_RETRY;i++) {
            nodeInfo = getDeviceNodeInfo();
            if (null != nodeInfo) {
                break;
            }
            SystemClock.sleep(METERCOUNTER_GET_NODE_INTERVAL);
        }
        return nodeInfo;
    }

}
