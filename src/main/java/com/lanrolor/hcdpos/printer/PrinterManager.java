package com.lanrolor.hcdpos.printer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.os.UserHandle;
import android.util.Log;

import com.lanrolor.hcdpos.utils.Nodes;
import com.lanrolor.hcdpos.utils.SystemProperties;
import com.lanrolor.hcdpos.utils.Values;

/**
 * Client-side wrapper around the bound printer service. Every call checks mService first and turns
 * an absent service or a RemoteException into a fixed fallback value (-1, false, "", null), so
 * callers never see the exception.
 */
public class PrinterManager {
	private static final String TAG = "HCDPOSJAR.PrinterManager";
	public volatile IPrinterManager mService;
	private Context mContext;
	private boolean mAttached = false;

	public PrinterManager(Context context) {
		Log.d(TAG, "hcdpos.jar Version: " + Values.getSDKVersion());
		this.mContext = context;
	}

	public boolean attach() {
		// Returns early only when the bind succeeded and the connection callback has delivered the
		// service. A bind that is still waiting for the callback falls through and binds again.
		if (mAttached && mService != null) {
			Log.w(TAG, "PrinterManager attach already.");
			return true;
        }
		Intent serviceIntent = new Intent();
		serviceIntent.setAction("com.lanrolor.hcdprinterservice.AIDL_SERVICE");
		serviceIntent.setPackage("com.lanrolor.hcdprinterservice");
		// mAttached records whether the bind request was accepted, not whether the service is
		// connected yet.
		mAttached = mContext.bindServiceAsUser(serviceIntent,
				mPrinterServiceConnection, Context.BIND_AUTO_CREATE,
				UserHandle.OWNER);
		if (!mAttached) {
			Log.e(TAG, "unable to bind UsartProtocolService");
		}
		Log.d(TAG, "PrinterManager attach final.");
		return mAttached;
	}

	public void detach() {
		// A bind whose connection callback has not arrived yet, or whose service went away, is
		// unbound here too.
		if (mAttached) {
			mContext.unbindService(mPrinterServiceConnection);
			// Clearing both fields lets a later attach() bind again instead of returning early.
			mAttached = false;
			mService = null;
			Log.d(TAG, "PrinterManager detach final.");
		} else {
			Log.w(TAG, "PrinterManager detach already.");
		}
	}

	private ServiceConnection mPrinterServiceConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder service) {
			// This is the only place mService becomes non-null, and every wrapper method below
			// depends on it.
			mService = IPrinterManager.Stub.asInterface(service);
			Log.d(TAG, "mPrinterServiceConnection connect.");
		}

		public void onServiceDisconnected(ComponentName className) {
			// Clearing mService makes isServiceReady() false and lets attach() bind again; the
			// binding stays until detach().
			mService = null;
			Log.d(TAG, "mPrinterServiceConnection disconnect.");
		}
	};

	public boolean isServiceReady() {
		// Readiness depends only on the delivered service, not on mAttached.
		return (mService != null);
	}

	/**
	 * Try to make sure PrinterManager service attached
	 *
	 * @return true if  PrinterManager service attached successful
	 */
	synchronized public boolean ensurePrinterManagerAttached() {
		// Readiness here means only that mService is non-null; mAttached is not consulted.
		if (isServiceReady()) {
			return true;
		}
		// Failed bind attempts and the wait for the connection callback share the counter: 100
		// sleeps of 100 ms each give up after about 10 seconds.
		int count = 100;
		boolean success = false;
		// A successful bind leaves this loop through the break.
		while (count > 0 && !isServiceReady()) {
			if (!attach()) {
				count--;
				SystemClock.sleep(100);
			} else {
				// bound; wait for the connection callback to deliver the service
				while (!isServiceReady() && count-- > 0) {
					SystemClock.sleep(100);
				}
				success = isServiceReady();
				break;
			}
		}
		return success;
	}

	/**
	 * check MCU status code
	 * @param mcuStatusCode the MCU status code
	 * @return true if status ok
	 */
	public boolean isMCUStatusNormal(int mcuStatusCode) {
		// True only for exactly 1. Every other code, including the -1 error value of
		// getMCUStatus(), counts as not normal.
		return (mcuStatusCode == 1);
	}

	/**
	 * check MCU status code
	 * @param mcuStatusCode the MCU status code
	 * @return true if status reports a failed MCU update
	 */
	public boolean isMCUStatusMCUUpdateFail(int mcuStatusCode) {
		// True only for exactly 10. The -1 error value of getMCUStatus() does not match.
		return (mcuStatusCode == 10);
	}

	/**
	 * Get Normal MCU Chip ID
	 * @return the normal mcu chip id, return -1 if error
	 */
	public int getNormalMCUChipID() {
		try {
			if (mService == null) {
				return -1;
			} else {
				return mService.getNormalMCUChipID();
			}
		} catch (RemoteException e) {
			Log.e(TAG, "RemoteException in getNormalMCUChipID : " + e);
			return -1;
		}
	}

	/**
	 * Get MCU Chip ID
	 * @return the mcu chip id, return -1 if error
	 */
	public int getMCUChipID() {
		try {
			if (mService == null) {
				return -1;
			} else {
				return mService.getMCUChipID();
			}
		} catch (RemoteException e) {
			Log.e(TAG, "RemoteException in getMCUChipID : " + e);
			return -1;
		}
	}

	/**
	 * Get MCU Version
	 * @return the mcu version, return -1 if error
	 */
	public int getMCUVersion() {
		try {
			if (mService == null) {
				return -1;
			} else {
				return mService.getMCUVersion();
			}
		} catch (RemoteException e) {
			Log.e(TAG, "RemoteException in getMCUVersion : " + e);
			return -1;
		}
	}

	/**
	 * verify MCU Magic Number
	 * @return the service result, return false if error
	 */
	public boolean verifyMCUMagicNumber() {
		try {
			if (mService == null) {
				return false;
			} else {
				return mService.verifyMCUMagicNumber();
			}
		} catch (RemoteException e) {
			Log.e(TAG, "RemoteException in verifyMCUMagicNumber : " + e);
			return false;
		}
	}

	/**
	 * Check the MCU and update it if needed
	 * @param forceUpdate  force update
	 * @return return false if error happen, true for successful
	 */
	public boolean doMCUCheckAndUpdate(boolean forceUpdate) {
		try {
			if (mService == null) {
				return false;
			} else {
				return mService.doMCUCheckAndUpdate(forceUpdate);
			}
		} catch (RemoteException e) {
			Log.e(TAG, "RemoteException in doMCUCheckAndUpdate : " + e);
			return false;
		}
	}

	public boolean openCashBox(int openDelaySeconds) {
		try {
			if (mService == null) {
				return false;
			} else {
				// openDelaySeconds is passed to the service unchanged. False can mean the service
				// is unavailable, the remote call failed, or the service refused.
				return mService.openCashBox(openDelaySeconds);
			}
		} catch (RemoteException e) {
			Log.e(TAG, "RemoteException in openCashBox : " + e);
			return false;
		}
	}

	public boolean openBuzzer(int actionNum,
			final boolean beClipOrForever, final int clipMiliseconds,
			final int delayMiliseconds) {
		try {
			if (mService == null) {
				return false;
			} else {
				// All four buzzer arguments are passed to the service unchanged, with no range
				// checks on this side.
				return mService.openBuzzer(actionNum, beClipOrForever,
						clipMiliseconds, delayMiliseconds);
			}
		} catch (RemoteException e) {
			Log.e(TAG, "RemoteException in openBuzzer : " + e);
			return false;
		}
	}

	public boolean setSpeakIO(boolean status) {
		try {
			if (mService == null) {
			return false;
		} else {
			return mService.setSpeakIO(status);
				}
		} catch (RemoteException e) {
			Log.e(TAG, "RemoteException in setSpeakIO : " + e);
			return false;
		}
	}

	/**
	 * @param printData printData
	 * @return successful print return true, otherwise false.
	 */
	public boolean doPrint(byte[] printData) {
		try {
			if (mService == null) {
				return false;
			} else {
				// The byte array is sent to the service as is. False covers both a missing service
				// and a RemoteException, as well as a print that the service reports as failed.
				return mService.doPrint(printData);
			}
		} catch (RemoteException e) {
			Log.e(TAG, "RemoteException in doPrint : " + e);
			return false;
		}
	}

	/**
	 * @param printData printData
	 * @return successful print return true, otherwise false.
	 */
	public boolean doPrintNew(byte[] printData) {
		try {
			if (mService == null) {
				return false;
			} else {
				return mService.doPrintNew(printData);
			}
		} catch (RemoteException e) {
			Log.e(TAG, "RemoteException in doPrintNew : " + e);
			return false;
		}
	}

	public boolean doPrintUTF8(byte[] printData) {
		try {
			if (mService == null) {
				return false;
			} else {
				return mService.doPrintUTF8(printData);
			}
		} catch (RemoteException e) {
			Log.e(TAG, "RemoteException in doPrintUTF8 : " + e);
			return false;
		}
	}

	public boolean doPrintUTF8New(byte[] printData) {
		try {
			if (mService == null) {
				return false;
			} else {
				return mService.doPrintUTF8New(printData);
			}
		} catch (RemoteException e) {
			Log.e(TAG, "RemoteException in doPrintUTF8New : " + e);
			return false;
		}
	}

	public boolean doPrintUTF8NewFlag(int flag, byte[] printData) {
		try {
			if (mService == null) {
				return false;
			} else {
				return mService.doPrintUTF8NewFlag(flag, printData);
			}
		} catch (RemoteException e) {
			Log.e(TAG, "RemoteException in doPrintUTF8NewFlag : " + e);
			return false;
		}
	}

	public boolean doPrintBmp(byte[] printData) {
		try {
			if (mService == null) {
				return false;
			} else {
				return mService.doPrintBmp(printData);
			}
		} catch (RemoteException e) {
			Log.e(TAG, "RemoteException in doPrintBmp : " + e);
			return false;
		}
	}

	public boolean doUsartTest(byte[] parameter) {
		try {
			if (mService == null) {
				return false;
			} else {
				return mService.doUsartTest(parameter);
			}
		} catch (RemoteException e) {
			Log.e(TAG, "RemoteException in doUsartTest : " + e);
			return false;
		}
	}

	/**
	 * Get MCU status code
	 * @return MCU status code, return -1 if error
     */
	public int getMCUStatus() {
		try {
			if (mService == null) {
				return -1;
			} else {
				return mService.getMCUStatus();
			}
		} catch (RemoteException e) {
			Log.e(TAG, "RemoteException in getMCUStatus : " + e);
			return -1;
		}
	}

	/**
	 * Nothing is returned, so a missing service or a failed remote call shows up only in the log.
	 */
	public void setMCUStatus(int sys_status) {
		Log.d(TAG, "do setMCUStatus status: " + sys_status);
		try {
			if (mService != null) {
				mService.setMCUStatus(sys_status);
			} else {
				Log.w(TAG, "setMCUStatus status:"+sys_status+", but mService is null.");
			}
		} catch (RemoteException e) {
			Log.e(TAG, "RemoteException in setMCUStatus : " + e);
		}
	}

	public boolean getMCUReady() {
		try {
			if (mService == null) {
				return false;
			} else {
				return mService.getMCUReady();
			}
		} catch (RemoteException e) {
			Log.e(TAG, "RemoteException in getMCUReady : " + e);
			return false;
		}
	}

	public boolean setMCUReady(boolean ready) {
		Log.d(TAG, "do setMCUStatus ready: " + ready);
		try {
			// Returns true once the remote call completes without an exception. The service's own
			// result is not consulted.
			if (mService != null) {
				mService.setMCUReady(ready);
				return true;
			} else {
				Log.w(TAG, "setMCUReady ready:"+ready+", but mService is null.");
				return false;
			}
		} catch (RemoteException e) {
			Log.e(TAG, "RemoteException in setMCUReady : " + e);
			return false;
		}
	}

	/**
	 * Get printer status code
	 *
	 * @return print state code, -1 if error
	 */
	public int getPrinterStatus() {
		try {
			if (mService == null) {
				return -1;
			} else {
				return mService.getPrinterStatus();
			}
		} catch (RemoteException e) {
			Log.e(TAG, "RemoteException in getPrinterStatus : " + e);
			return -1;
		}
	}

	/**
	 * Get printer Cutter status
	 *
	 * @return the service result, true if the service is unavailable or fails
	 */
	public boolean getPrinterCutterStatus() {
		// The fallback here is true, not false. A caller cannot tell a missing service or a failed
		// call from a real true result from the service.
		try {
			if (mService == null) {
				return true;
			} else {
				return mService.getPrinterCutterStatus();
			}
		} catch (RemoteException e) {
			Log.e(TAG, "RemoteException in getPrinterCutterStatus : " + e);
			return true;
		}
	}

	/**
	 * Get printer Buffer Count
	 *
	 * @return Buffer Count, -1 if error
	 */
	public int getPrinterBufferSize() {
		try {
			if (mService == null) {
				return -1;
			} else {
				return mService.getPrinterBufferSize();
			}
		} catch (RemoteException e) {
			Log.e(TAG, "RemoteException in getPrinterBufferSize : " + e);
			return -1;
		}
	}

	/**
	 * Get printer Dock Hardware Version
	 *
	 * @return dock hardware version, -1 if error
	 */
	public int getDockHWVersion() {
		try {
			if (mService == null) {
				return -1;
			} else {
				return mService.getDockHWVersion();
			}
		} catch (RemoteException e) {
			Log.e(TAG, "RemoteException in getDockHWVersion : " + e);
			return -1;
		}
	}

	/**
	 * query user FEED key value
	 *
	 * @return user Feed Key current read value, -1 if error
	 */
	public int getFeedKeyValue() {
		try {
			if (mService == null) {
				return -1;
			} else {
				return mService.getFeedKeyValue();
			}
		} catch (RemoteException e) {
			Log.e(TAG, "RemoteException in getFeedKeyValue : " + e);
			return -1;
		}
	}

	/**
	 * checkMCUFileNameVersion
	 *
	 * @return the service result, false if error
	 */
	public boolean checkMCUFileNameVersion() {
		try {
			if (mService == null) {
				return false;
			} else {
				return mService.checkMCUFileNameVersion();
			}
		} catch (RemoteException e) {
			Log.e(TAG, "RemoteException in checkMCUFileNameVersion : " + e);
			return false;
		}
	}

	/**
	 * getPrinterVendorAndVersion
	 *
	 * @return [printer vendor and version], empty if error
	 */
	public String getPrinterVendorAndVersion() {
		try {
			if (mService == null) {
				// An empty string also comes back when the service is unavailable. Callers cannot
				// tell that apart from an empty result sent by the service.
				return "";
			} else {
				return mService.getPrinterVendorAndVersion();
			}
		} catch (RemoteException e) {
			Log.e(TAG, "RemoteException in getPrinterVendorAndVersion : " + e);
			return "";
		}
	}

	/**
	 * getMCUFlashSize
	 *
	 * @return return the MCU flash size, -1 if error
	 */
	public long getMCUFlashSize() {
		// The return type is long, so the -1 fallback is a long here, not an int.
		try {
			if (mService == null) {
				return -1;
			} else {
				return mService.getMCUFlashSize();
			}
		} catch (RemoteException e) {
			Log.e(TAG, "RemoteException in getMCUFlashSize : " + e);
			return -1;
		}
	}

	/**
	 * checkFlashIntegrity
	 * @return the service result, false if error
	 */
	public boolean checkMCUFlashIntegrity() {
		try {
			if (mService != null) {
				return mService.checkMCUFlashIntegrity();
			} else {
				Log.w(TAG, "checkMCUFlashIntegrity, but mService is null.");
				return false;
			}
		} catch (RemoteException e) {
			Log.e(TAG, "RemoteException in checkMCUFlashIntegrity : " + e);
			return false;
		}
	}

	/**
	 * doCutterStep
	 *
	 * @param isInstep  step direction
	 * @param stepnum   how many steps to run
	 * @return    the service result, -1 if error
	 */
	public int doCutterStep(boolean isInstep, int stepnum) {
		// -1 is the error fallback. If the service can itself return -1, the two cases cannot be
		// told apart here.
		try {
			if (mService == null) {
				return -1;
			} else {
				return mService.doCutterStep(isInstep, stepnum);
			}
		} catch (RemoteException e) {
			Log.e(TAG, "RemoteException in doCutterStep : " + e);
			return -1;
		}
	}

	/**
	 * getPrinterHeaterTemperature
	 *
	 * @return the printer heater temperature, -1 if error
	 */
	public int getPrinterHeaterTemperature() {
		try {
			if (mService == null) {
				return -1;
			} else {
				return mService.getPrinterHeaterTemperature();
			}
		} catch (RemoteException e) {
			Log.e(TAG, "RemoteException in getPrinterHeaterTemperature : " + e);
			return -1;
		}
	}

	/**
	 * checkPrinterCutter
	 *
	 * @return the service result, false if error
	 */
	public boolean checkPrinterCutter() {
		try {
			if (mService == null) {
				return false;
			} else {
				return mService.checkPrinterCutter();
			}
		} catch (RemoteException e) {
			Log.e(TAG, "RemoteException in checkPrinterCutter : " + e);
			return false;
		}
	}

	/**
	 * setFeedKeyEnable
	 *
	 * @param onoff , true for enable FEED KEY work, otherwise not
	 *
	 * @return the service result, false if error
	 */
	public boolean setFeedKeyEnable(boolean onoff) {
		try {
			if (mService == null) {
				return false;
			} else {
				return mService.setFeedKeyEnable(onoff);
			}
		} catch (RemoteException e) {
			Log.e(TAG, "RemoteException in setFeedKeyEnable : " + e);
			return false;
		}
	}

	/**
	 * getBuzzer Enable Status
	 *
	 * @return return the buzzer status, -1 for error
	 */
	public int getBuzzerEnable() {
		try {
			if (mService == null) {
				return -1;
			} else {
				return mService.getBuzzerEnable();
			}
		} catch (RemoteException e) {
			Log.e(TAG, "RemoteException in getBuzzerEnable : " + e);
			return -1;
		}
	}

	/**
	 * setBuzzerEnable
	 *
	 * @param onoff, true for enable buzzer, otherwise not
	 *
	 * @return the service result, false if error
	 */
	public boolean setBuzzerEnable(boolean onoff) {
		try {
			if (mService == null) {
				return false;
			} else {
				return mService.setBuzzerEnable(onoff);
			}
		} catch (RemoteException e) {
			Log.e(TAG, "RemoteException in setBuzzerEnable : " + e);
			return false;
		}
	}

	/**
	 * doCommonSetting
	 *
	 * @param functionEnum fuction name
	 * @param value if functionEnum need
	 *
	 * @return the service result, -1 for error
	 */
	public int doCommonSetting(int functionEnum, int value) {
		// functionEnum and value are passed to the service unchanged, with no checks on this side.
		try {
			if (mService == null) {
				return -1;
			} else {
				return mService.doCommonSetting(functionEnum, value);
			}
		} catch (RemoteException e) {
			Log.e(TAG, "RemoteException in doCommonSetting : " + e);
			return -1;
		}
	}

	/**
	 * getPrinterExtraData
	 * @return  PrinterExtraData, null if error
	 */
	public PrinterExtraData getPrinterExtraData() {
		// Callers must handle null, both when the service is unavailable and after a
		// RemoteException.
		try {
			if (mService == null) {
				return null;
			} else {
				return mService.getPrinterExtraData();
			}
		} catch (RemoteException e) {
			Log.e(TAG, "RemoteException in getPrinterExtraData : " + e);
			return null;
		}
	}

	/**
	 * resetPrinterExtraData
	 * 
	 * @return if do reset success
	 */	
	public boolean resetPrinterExtraData() {
		try {
			if (mService == null) {
				return false;
			} else {
				return mService.resetPrinterExtraData();
			}
		} catch (RemoteException e) {
			Log.e(TAG, "RemoteException in resetPrinterExtraData : " + e);
			return false;
		}
	}

    /**
     * Check device support or not
     * @return return true if support, else return false
     */
    public static final boolean isSupport() {
		// Static, so it works without binding. Support depends only on whether Nodes rejects the
		// MCU tty device string.
		String ttyNode = Nodes.getMCUTTYDevice();
        if (Nodes.isNodeAbnormalString(ttyNode)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * if printer paper size is 58mm
     * @return return true if is58Printer, else return false
     */
    public static final boolean is58Printer() {
    	// An unset property falls back to "", which never equals "58", so the result is false.
    	String printer_size = SystemProperties.get("ro.rk.hw.printer_size", "");
        // Calling equals on the "58" literal cannot throw a NullPointerException, even if get()
        // returns null.
        if ("58".equals(printer_size)) {
            return true;
        } else {
            return false;
        }
    }

}
