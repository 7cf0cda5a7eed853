/*
 * Fills Robolectric's camera list with given facing values and checks which camera id
 * OpenCameraInterface opens. It tests the choice made with no id, with an explicit id, and by
 * facing, plus the null results when nothing fits.
 */
package com.lanrolor.hcdpos.scannermanager.scannerdecode.softwaredecode.camera.open;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.hardware.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class OpenCameraInterfaceTest {

	/** Cameras 0, 1, ... with the given facing values, as the device reports them. */
	private static void cameras(int... facings) {
		ShadowCamera.clearCameraInfo();
		for (int id = 0; id < facings.length; id++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = facings[id];
			// Each camera gets a distinct orientation, 90 times its id, so assertOpened can check
			// that the returned info belongs to the opened id.
			info.orientation = 90 * id;
			ShadowCamera.addCameraInfo(id, info);
		}
	}

	private static void assertOpened(OpenCamera camera, int id, int facing) {
		assertNotNull(camera);
		assertNotNull(camera.getCamera());
		assertEquals(id, ShadowCamera.getLastOpenedCameraId());
		assertEquals(facing, camera.getFacing());
		assertEquals(90 * id, camera.getOrientation());
		// Releasing the camera lets the next open in the same test succeed.
		camera.getCamera().release();
	}

	@Test
	public void opensTheScannerCamera() {
		cameras(0, 2, 101, 101);
		// Facing 101 wins over 2 and 0 when no id is given, while asking for the scanner facing
		// gives the first camera whose facing is 2, which is id 1.
		assertOpened(OpenCameraInterface.open(OpenCameraInterface.NO_REQUESTED_CAMERA), 2, 101);
		assertOpened(OpenCameraInterface.openFacing(OpenCameraInterface.CAMERA_FACING_TYPE_SCANNER), 1, 2);
	}

	@Test
	public void withoutAnIdPrefersScannerNewThenScannerThenBack() {
		cameras(1, 0, 2, 2);
		// Without 101, facing 2 (id 2) is chosen over the facing-0 camera at id 1.
		assertOpened(OpenCameraInterface.open(-1), 2, 2);
		cameras(1, 0, 0);
		// With only 1 and 0 present, the first facing-0 camera, id 1, is opened.
		assertOpened(OpenCameraInterface.open(-1), 1, 0);
		cameras(1, 102);
		// Facings 1 and 102 are never chosen, so this gives null, as an empty list does.
		assertNull(OpenCameraInterface.open(-1));
		cameras();
		assertNull(OpenCameraInterface.open(-1));
	}

	@Test
	public void anIdOpensThatCameraAndAFacingTheFirstOfIt() {
		cameras(101, 1, 0, 1);
		assertOpened(OpenCameraInterface.open(3), 3, 1);
		// Facing 1 occurs at ids 1 and 3; the lowest id is taken.
		assertOpened(OpenCameraInterface.openFacing(OpenCameraInterface.CAMERA_FACING_TYPE_FRONT), 1, 1);
		assertNull(OpenCameraInterface.openFacing(OpenCameraInterface.CAMERA_FACING_TYPE_SCANNER_EXT));
		// A facing value no camera has, or one the code does not know, gives null.
		assertNull(OpenCameraInterface.openFacing(7));
		cameras();
		assertNull(OpenCameraInterface.openFacing(OpenCameraInterface.CAMERA_FACING_TYPE_BACK));
	}
}
