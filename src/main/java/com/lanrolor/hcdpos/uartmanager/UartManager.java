/*
 * Holds one serial port connection. An initUart overload opens the port through SerialPortBase and
 * keeps the port and its input and output streams in fields. sendUartData writes to the output
 * stream, and receiveUartData reads whatever input is already waiting into a shared buffer.
 * deinitUart or releaseSerialPort closes everything. Init must come first, because send and
 * receive fail while the streams are null.
 */
package com.lanrolor.hcdpos.uartmanager;

import android.content.Context;
import android.util.Log;

import com.android.serialport.SerialPort;
import com.android.serialport.SerialPortBase;
import com.lanrolor.hcdpos.utils.Values;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UartManager {
	private static final String TAG = "HCDPOSJAR.UartManager";
	private static final boolean DEBUG = false;
	private Context mContext;
	
	/**
	 * The buffer is reused by every receive call, so one call returns at most 16384 bytes.
	 */
	private int READ_BUFFER_SIZE = 16384;
	private byte[] receiveBuffer = new byte[READ_BUFFER_SIZE];
	
	public UartManager(Context context)
	{
		mContext = context;
	    Log.d(TAG, "hcdpos.jar Version: " + Values.getSDKVersion());	    
	}

	private InputStream mInputStream = null;
	private OutputStream mOutputStream = null;
	private SerialPortBase mSerialPortBase = null;
	private SerialPort mSerialPort = null;  
	
	public boolean initUart(String sPath, int iBaudrate)
	{
		Log.d(TAG, "initUart --> sPath: " + sPath + " iBaudrate: " + iBaudrate);	   	
		// Uses fixed values parity 0, stop 1, 8 bits and flow control 0, the same as calling the
		// six-argument overload with them.
		if (!openSerialPort(sPath, iBaudrate, 0, 1, 8, 0)) return false;
		return true;
	}
	
	public boolean initUart(String sPath, int iBaudrate, int iParity, int iStop, int iBits)
	{
		Log.d(TAG, "initUart --> sPath: " + sPath + " iBaudrate: " + iBaudrate + " iParity: " + iParity + " iStop: " + iStop + " iBits: " + iBits);	   	
		if (!openSerialPort(sPath, iBaudrate, iParity, iStop, iBits, 0)) return false;
		return true;
	}
	
	public boolean initUart(String sPath, int iBaudrate, int iParity, int iStop, int iBits, int iFlowCon)
	{
		Log.d(TAG, "initUart --> sPath: " + sPath + " iBaudrate: " + iBaudrate + " iParity: " + iParity + " iStop: " + iStop + " iBits: " + iBits + " iFlowCon: " + iFlowCon);	   	
		if (!openSerialPort(sPath, iBaudrate, iParity, iStop, iBits, iFlowCon)) return false;
		return true;
	}
	
	public void deinitUart()
	{
		releaseSerialPort();
	}
	
	private boolean openSerialPort(String sPath, int iBaudrate, int iParity, int iStop, int iBits, int iFlowCon) {
		// An open port is kept as it is, so settings passed to a second init are ignored until the
		// port is released.
		if (mSerialPort != null) {
			Log.d(TAG, "openSerialPort mSerialPort exist yet.");
			return true;
		}
		try {
			mSerialPortBase = new SerialPortBase();
			mSerialPort = mSerialPortBase.getSerialPort(sPath, iBaudrate, iParity, iStop, iBits, iFlowCon);
			
			// If getSerialPort throws or returns null, the streams stay null and the method
			// returns false.
			if (mSerialPort != null) {
				mInputStream = mSerialPort.getInputStream();
				mOutputStream = mSerialPort.getOutputStream();
			}
		} catch (SecurityException e) {
			Log.e(TAG, " openSerialPort SecurityException ", e);
		} catch (IOException e) {
			Log.e(TAG, " openSerialPort IOException ", e);
		}
		
		return mSerialPort != null;
	}
	
	public void releaseSerialPort() {
		try {
			if (null != mInputStream){
				mInputStream.close();
				mInputStream = null;
			}
			if (null != mOutputStream){
				mOutputStream.close();
				mOutputStream = null;
			}
		} catch (IOException e) {
			Log.d(TAG, "releaseSerialPort IO error.");
		}

		if (null != mSerialPortBase) {
			mSerialPortBase.closeSerialPort();
		}
		// Clearing the port lets a later init open a new port.
		mSerialPort = null;
	}
	
	/**
	 * Returns true only after the write completes. It returns false if init has not run or the
	 * write throws.
	 */
	public boolean sendUartData(byte[] sendData) {
		if (null != mOutputStream) {
			Log.d(TAG, "sendUartData data length: " + sendData.length);
			try {
				mOutputStream.write(sendData);
			}catch (IOException e){
				Log.e(TAG, "sendUartData IOException");
				return false;
			}			
		}else {
			Log.w(TAG, "sendUartData mOutputStream is null, please do init first.");
			return false;
		}
		return true;
	}
	
	public byte[] receiveUartData() {
		if (null != mInputStream) {
			try {
				// Checking available() first keeps the call from blocking, so it returns null when
				// nothing is waiting.
				if (mInputStream.available() > 0){
					int dataSize = mInputStream.read(receiveBuffer);
					Log.d(TAG, "receiveUartData data size: " + dataSize);
					// The copy is sized to the read count, for example 5 bytes read gives a 5-byte
					// array. The next read therefore cannot overwrite data the caller already
					// holds.
					byte[] resultData = new byte[dataSize];
					for (int i=0; i<dataSize; i++) resultData[i] = receiveBuffer[i];
					return resultData;
				}else {
					Log.w(TAG, "receiveUartData mInputStream is null, please do init first.");
				}
			}catch (IOException e){
				Log.e(TAG, "sendUartData IOException");
				return null;
			}	
		}else {
			Log.w(TAG, "receiveUartData mInputStream is null, please do init first.");
		}
		// Null covers not initialized, no data and read errors alike.
		return null;
	}
	

}
