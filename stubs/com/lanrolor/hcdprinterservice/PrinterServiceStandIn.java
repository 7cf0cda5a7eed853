/*
 * Stand-in for the printer service app (com.lanrolor.hcdprinterservice) that drives the printer's
 * MCU on a terminal. It drives nothing: it keeps what it is told and answers from that. The
 * fields stand for the printer's own state; a test may set them as a device would be.
 */
package com.lanrolor.hcdprinterservice;

import com.lanrolor.hcdpos.printer.IPrinterManager;
import com.lanrolor.hcdpos.printer.PrinterExtraData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PrinterServiceStandIn extends IPrinterManager.Stub {
	/** Each print call's name and the bytes it brought, in order. */
	public final List<String> printCalls = new ArrayList<String>();
	public final List<byte[]> printedData = new ArrayList<byte[]>();
	/** Each cash box, buzzer and MCU update request, as "name arguments". */
	public final List<String> requests = new ArrayList<String>();

	public int normalMCUChipID;
	public int mcuChipID;
	public int mcuVersion;
	public long mcuFlashSize;
	public boolean mcuMagicNumberValid = true;
	public boolean mcuFileNameVersionValid = true;
	public boolean mcuFlashIntact = true;
	public int mcuStatus;
	public boolean mcuReady;
	public boolean speakIO;
	public int printerStatus;
	public boolean cutterStatus;
	public boolean cutterWorks = true;
	public int cutterPosition;
	public int bufferSize;
	public int dockHWVersion;
	public int feedKeyValue;
	public boolean feedKeyEnabled;
	public boolean buzzerEnabled = true;
	public String vendorAndVersion = "";
	public int heaterTemperature;
	public final Map<Integer, Integer> commonSettings = new HashMap<Integer, Integer>();
	public PrinterExtraData extraData = new PrinterExtraData();

	/**
	 * Unlike the printer service on a terminal, which sends the bytes on to the printer, every
	 * print call in this stub only records its name and bytes and always reports success.
	 */
	private boolean print(String call, byte[] data) {
		printCalls.add(call);
		printedData.add(data);
		return true;
	}

	@Override public int getNormalMCUChipID() { return normalMCUChipID; }
	@Override public int getMCUChipID() { return mcuChipID; }
	@Override public int getMCUVersion() { return mcuVersion; }
	@Override public boolean verifyMCUMagicNumber() { return mcuMagicNumberValid; }

	@Override
	public boolean doMCUCheckAndUpdate(boolean forceUpdate) {
		requests.add("doMCUCheckAndUpdate " + forceUpdate);
		return mcuFileNameVersionValid && mcuFlashIntact;
	}

	/**
	 * No cash box opens in this stub; the request is only recorded and always reported as done.
	 */
	@Override
	public boolean openCashBox(int openDelaySeconds) {
		requests.add("openCashBox " + openDelaySeconds);
		return true;
	}

	@Override
	public boolean openBuzzer(int actionNum, boolean beClipOrForever, int clipMiliseconds, int delayMiliseconds) {
		if (!buzzerEnabled) {
			return false;
		}
		// Nothing sounds in this stub; while the buzzer is enabled, the request is only recorded.
		requests.add("openBuzzer " + actionNum + " " + beClipOrForever + " " + clipMiliseconds + " " + delayMiliseconds);
		return true;
	}

	@Override
	public boolean setSpeakIO(boolean status) {
		speakIO = status;
		return true;
	}

	@Override public boolean doPrint(byte[] printData) { return print("doPrint", printData); }
	@Override public boolean doPrintNew(byte[] printData) { return print("doPrintNew", printData); }
	@Override public boolean doPrintUTF8(byte[] printData) { return print("doPrintUTF8", printData); }
	@Override public boolean doPrintUTF8New(byte[] printData) { return print("doPrintUTF8New", printData); }
	@Override public boolean doPrintUTF8NewFlag(int flag, byte[] printData) { return print("doPrintUTF8NewFlag " + flag, printData); }
	@Override public boolean doPrintBmp(byte[] printData) { return print("doPrintBmp", printData); }
	@Override public boolean doUsartTest(byte[] parameter) { return print("doUsartTest", parameter); }

	@Override public int getMCUStatus() { return mcuStatus; }
	@Override public void setMCUStatus(int sys_status) { mcuStatus = sys_status; }
	@Override public boolean getMCUReady() { return mcuReady; }

	@Override
	public boolean setMCUReady(boolean ready) {
		mcuReady = ready;
		return true;
	}

	@Override public int getPrinterStatus() { return printerStatus; }
	@Override public boolean getPrinterCutterStatus() { return cutterStatus; }
	@Override public int getPrinterBufferSize() { return bufferSize; }
	@Override public int getDockHWVersion() { return dockHWVersion; }
	@Override public int getFeedKeyValue() { return feedKeyValue; }
	@Override public boolean checkMCUFileNameVersion() { return mcuFileNameVersionValid; }
	@Override public String getPrinterVendorAndVersion() { return vendorAndVersion; }
	@Override public long getMCUFlashSize() { return mcuFlashSize; }
	@Override public boolean checkMCUFlashIntegrity() { return mcuFlashIntact; }

	/** Moves the cutter stepnum steps in or out and answers its new position. */
	@Override
	public int doCutterStep(boolean isInstep, int stepnum) {
		cutterPosition += isInstep ? stepnum : -stepnum;
		return cutterPosition;
	}

	@Override public int getPrinterHeaterTemperature() { return heaterTemperature; }
	@Override public boolean checkPrinterCutter() { return cutterWorks; }

	@Override
	public boolean setFeedKeyEnable(boolean onoff) {
		feedKeyEnabled = onoff;
		return true;
	}

	@Override public int getBuzzerEnable() { return buzzerEnabled ? 1 : 0; }

	@Override
	public boolean setBuzzerEnable(boolean onoff) {
		buzzerEnabled = onoff;
		return true;
	}

	/** Keeps value for functionEnum and answers the value it had before, 0 at first. */
	@Override
	public int doCommonSetting(int functionEnum, int value) {
		Integer before = commonSettings.put(functionEnum, value);
		return before == null ? 0 : before;
	}

	@Override public PrinterExtraData getPrinterExtraData() { return extraData; }

	@Override
	public boolean resetPrinterExtraData() {
		extraData = new PrinterExtraData();
		return true;
	}
}
