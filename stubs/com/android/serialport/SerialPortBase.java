/*
 * Stand-in for the serial port library of the POS terminal's firmware (com.android.serialport),
 * which no registry serves: it opens the port through jSerialComm instead.
 */
package com.android.serialport;

import java.io.IOException;

public class SerialPortBase {
	private SerialPort mSerialPort;

	/**
	 * Opens path with the given settings: parity 0 none, 1 odd, 2 even; stop bits 1 or 2; data
	 * bits 5 to 8; flow control 0 none, 1 RTS/CTS, 2 XON/XOFF.
	 */
	public SerialPort getSerialPort(String path, int baudrate, int parity, int stop, int bits, int flowCon)
			throws SecurityException, IOException {
		if (mSerialPort == null) {
			mSerialPort = new SerialPort(path, baudrate, parity, stop, bits, flowCon);
		}
		return mSerialPort;
	}

	public void closeSerialPort() {
		if (mSerialPort != null) {
			mSerialPort.close();
			mSerialPort = null;
		}
	}
}
