package com.lanrolor.hcdpos.scannermanager.scannerdecode.softwaredecode.camera.open;

import android.hardware.Camera;

import android.util.Log;

/**
 * Utility extension of the OpenCamera class to open a camera for our requirement.
 */
public final class OpenCameraInterface {

	private static final String TAG = "HCDPOSJAR.OpenCameraInterface";
	/**
	 * Sentinel for "no camera found or selected"; it is also the final index when no fallback
	 * matches.
	 */
	private static final int CAMERA_ID_INVALID = -1;
	public static final int CAMERA_FACING_TYPE_NO = -1;
	public static final int CAMERA_FACING_TYPE_BACK = 0;
	public static final int CAMERA_FACING_TYPE_FRONT = 1;
	/**
	 * These facing values are compared directly with CameraInfo.facing, so they must match what
	 * the device reports.
	 */
	public static final int CAMERA_FACING_TYPE_SCANNER = 2;
	public static final int CAMERA_FACING_TYPE_SCANNER_NEW = 101;
	public static final int CAMERA_FACING_TYPE_SCANNER_EXT = 102;
	public static final int NO_REQUESTED_CAMERA = -1;

	private OpenCameraInterface() {}

	/**
	 * Opens a camera with {@link Camera#open(int)}. Without a requested ID, the first
	 * 'scanner_new' camera is preferred, then the first 'scanner' camera, then the first back camera.
	 *
	 * @param cameraId camera ID of the camera to use. A negative value means
	 *                 "no preference"
	 * @return handle to {@link OpenCamera} that was opened, or null
	 */
	public static OpenCamera open(int cameraId) {
		int numCameras = Camera.getNumberOfCameras();
		if (numCameras == 0) {
			Log.w(TAG, "open->No cameras!");
			return null;
		}
		int index = 0;
		// A non-negative ID skips the search entirely, so the scanner/back preference applies only
		// to negative IDs.
		boolean bForceOpenARequestedCamera = cameraId >= 0;
		Camera.CameraInfo selectedCameraInfo = null;
		if (!bForceOpenARequestedCamera) {
			Camera.CameraInfo scannerCameraInfo = null;
			int scannerCameraIndex = CAMERA_ID_INVALID;
			Camera.CameraInfo backCameraInfo = null;
			int backCameraIndex = CAMERA_ID_INVALID;
			while (index < numCameras) {
				Camera.CameraInfo tempCameraInfo = new Camera.CameraInfo();
				Camera.getCameraInfo(index, tempCameraInfo);
				int facing = tempCameraInfo.facing;
				if (facing == CAMERA_FACING_TYPE_SCANNER_NEW) {
					selectedCameraInfo = tempCameraInfo;
					Log.i(TAG, "open->We select index: " + index + " as 'scanner_new' camera.");
					break;
				}
				if (CAMERA_ID_INVALID == scannerCameraIndex && facing == CAMERA_FACING_TYPE_SCANNER) {
					// Remember the first 'scanner' camera as a fallback.
					scannerCameraIndex = index;
					scannerCameraInfo = tempCameraInfo;
				}

				if (CAMERA_ID_INVALID == backCameraIndex && facing == CAMERA_FACING_TYPE_BACK) {
					// Remember the first back camera as a fallback.
					backCameraIndex = index;
					backCameraInfo = tempCameraInfo;
				}

				index++;
			}
			// The loop ends with index == numCameras only when no 'scanner_new' camera was found;
			// a break leaves index on that camera.
			if (index == numCameras) {
				Log.i(TAG, "open->There is no 'scanner_new camera'. We try to get if have 'scanner/back camera' or not.");
				if (CAMERA_ID_INVALID != scannerCameraIndex) {
					index = scannerCameraIndex;
					selectedCameraInfo = scannerCameraInfo;
					Log.i(TAG, "open->We select index: " + index + " as 'scanner' camera.");
				} else if (CAMERA_ID_INVALID != backCameraIndex) {
					index = backCameraIndex;
					selectedCameraInfo = backCameraInfo;
					Log.i(TAG, "open->We select index: " + index + " as 'back' camera.");
				} else {
					index = CAMERA_ID_INVALID;
					Log.i(TAG, "open->There is no fixed camera.");
				}
			}
		}else {
			// Open the requested camera ID directly.
			index = cameraId;
			Log.i(TAG, "Force open cameraID: " + index);
			selectedCameraInfo = new Camera.CameraInfo();
			if (index < numCameras) {
				Camera.getCameraInfo(index, selectedCameraInfo);
			}
		}

		Camera camera;
		// Rejects both the -1 sentinel and an index past the last camera. Exceptions from
		// Camera.open are not caught and reach the caller.
		if (CAMERA_ID_INVALID != index && index < numCameras) {
			Log.i(TAG, "open->Opening camera #" + index);
			camera = Camera.open(index);
		} else {
			camera = null;
			Log.i(TAG,"open->No fixed facing camera facing could be open.");
		}
		if (camera == null) {
			return null;
		}
		// selectedCameraInfo is set on every path that leaves a usable index, so it is non-null
		// here.
		return new OpenCamera(index, camera, selectedCameraInfo.facing, selectedCameraInfo.orientation);
	}

	/**
	 * Opens a camera with {@link Camera#open(int)}, if one exists of cameraFacingType.
	 * @param cameraFacingType we need to open.
	 * @return {@link OpenCamera} if opened or null.
	 */
	public static OpenCamera openFacing(int cameraFacingType) {
		int numCameras = Camera.getNumberOfCameras();
		if (numCameras == 0) {
			Log.w(TAG, "openFacing->No cameras!");
			return null;
		}

		// Only the listed types are accepted; CAMERA_FACING_TYPE_NO (-1) and any other value give
		// null without touching a camera.
		if (CAMERA_FACING_TYPE_BACK != cameraFacingType
				&& CAMERA_FACING_TYPE_FRONT != cameraFacingType
				&& CAMERA_FACING_TYPE_SCANNER != cameraFacingType
				&& CAMERA_FACING_TYPE_SCANNER_NEW != cameraFacingType
				&& CAMERA_FACING_TYPE_SCANNER_EXT != cameraFacingType
				) {
			Log.w(TAG, "openFacing->Unknown parameter cameraFacingType: " + cameraFacingType);
			return null;
		}

		int index = 0;
		Camera.CameraInfo selectedCameraInfo = null;
		Camera.CameraInfo tempCameraInfo = null;
		while (index < numCameras) {
			tempCameraInfo = new Camera.CameraInfo();
			Camera.getCameraInfo(index, tempCameraInfo);
			int facing = tempCameraInfo.facing;
			if (facing == cameraFacingType) {
				selectedCameraInfo = tempCameraInfo;
				break;
			}
			index++;
		}

		// index reaches numCameras only when no camera matched, because a match breaks out early.
		if (index == numCameras) {
			Log.i(TAG, "openFacing->There is no camera match facing type: " + cameraFacingType);
			return null;
		}

		Camera camera;
		if (index < numCameras) {
			Log.i(TAG, "openFacing->Opening camera #" + index + " with facing type: " + cameraFacingType);
			camera = Camera.open(index);
		} else {
			camera = null;
			Log.i(TAG, "openFacing->Can not open camera ID: " + index + " which match facing type: " + cameraFacingType);
			return null;
		}

		// cameraFacingType equals the matched camera's reported facing, so it is used as the
		// facing directly.
		return new OpenCamera(index, camera, cameraFacingType, selectedCameraInfo.orientation);
	}
}
