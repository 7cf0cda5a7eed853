package com.lanrolor.hcdpos.printer;

import com.lanrolor.hcdpos.printer.PrinterExtraData;

/**
 * The printer service's interface, as PrinterManager calls it.
 */
interface IPrinterManager {
	int getNormalMCUChipID();
	int getMCUChipID();
	int getMCUVersion();
	boolean verifyMCUMagicNumber();
	boolean doMCUCheckAndUpdate(boolean forceUpdate);
	boolean openCashBox(int openDelaySeconds);
	boolean openBuzzer(int actionNum, boolean beClipOrForever, int clipMiliseconds, int delayMiliseconds);
	boolean setSpeakIO(boolean status);
	boolean doPrint(in byte[] printData);
	boolean doPrintNew(in byte[] printData);
	boolean doPrintUTF8(in byte[] printData);
	boolean doPrintUTF8New(in byte[] printData);
	boolean doPrintUTF8NewFlag(int flag, in byte[] printData);
	boolean doPrintBmp(in byte[] printData);
	boolean doUsartTest(in byte[] parameter);
	int getMCUStatus();
	void setMCUStatus(int sys_status);
	boolean getMCUReady();
	boolean setMCUReady(boolean ready);
	int getPrinterStatus();
	boolean getPrinterCutterStatus();
	int getPrinterBufferSize();
	int getDockHWVersion();
	int getFeedKeyValue();
	boolean checkMCUFileNameVersion();
	String getPrinterVendorAndVersion();
	long getMCUFlashSize();
	boolean checkMCUFlashIntegrity();
	int doCutterStep(boolean isInstep, int stepnum);
	int getPrinterHeaterTemperature();
	boolean checkPrinterCutter();
	boolean setFeedKeyEnable(boolean onoff);
	int getBuzzerEnable();
	boolean setBuzzerEnable(boolean onoff);
	int doCommonSetting(int functionEnum, int value);
	PrinterExtraData getPrinterExtraData();
	boolean resetPrinterExtraData();
}
