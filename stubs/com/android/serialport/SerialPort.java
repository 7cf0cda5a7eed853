/*
 * Stand-in for the serial port library of the POS terminal's firmware (com.android.serialport),
 * which no registry serves: a port opened through jSerialComm.
 */
package com.android.serialport;

import com.fazecast.jSerialComm.SerialPortInvalidPortException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort {
	private static final int[] FLOW_CONTROLS = {
		com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_DISABLED,
		com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_RTS_ENABLED
				| com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_CTS_ENABLED,
		com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_XONXOFF_IN_ENABLED
				| com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_XONXOFF_OUT_ENABLED,
	};

	private final com.fazecast.jSerialComm.SerialPort mPort;

	SerialPort(String path, int baudrate, int parity, int stop, int bits, int flowCon) throws IOException {
		if (flowCon < 0 || flowCon >= FLOW_CONTROLS.length) {
			throw new IOException("unknown flow control " + flowCon);
		}
		try {
			mPort = com.fazecast.jSerialComm.SerialPort.getCommPort(path);
		} catch (SerialPortInvalidPortException e) {
			throw new IOException("no serial port at " + path, e);
		}
		int stopBits = (stop == 2) ? com.fazecast.jSerialComm.SerialPort.TWO_STOP_BITS
				: com.fazecast.jSerialComm.SerialPort.ONE_STOP_BIT;
		if (!mPort.setComPortParameters(baudrate, bits, stopBits, parity)
				|| !mPort.setFlowControl(FLOW_CONTROLS[flowCon])
				|| !mPort.setComPortTimeouts(com.fazecast.jSerialComm.SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 0, 0)
				|| !mPort.openPort()) {
			mPort.closePort();
			throw new IOException("cannot open serial port " + path);
		}
	}

	public InputStream getInputStream() {
		return mPort.getInputStream();
	}

	public OutputStream getOutputStream() {
		return mPort.getOutputStream();
	}

	void close() {
		mPort.closePort();
	}
}
