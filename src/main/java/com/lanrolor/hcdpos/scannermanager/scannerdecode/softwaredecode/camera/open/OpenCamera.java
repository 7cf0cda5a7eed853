/*
 * Immutable holder pairing an opened camera with its index, facing and orientation, all fixed at
 * construction; the index has no getter.
 */
package com.lanrolor.hcdpos.scannermanager.scannerdecode.softwaredecode.camera.open;

import android.hardware.Camera;

/**
 * Encapsulates a Camera and related features.
 */

public final class OpenCamera {

	private final int index;
	private final Camera camera;
	private final int facing;
	private final int orientation;

	public OpenCamera(int index, Camera camera, int facing, int orientation) {
		this.index = index;
		this.camera = camera;
		this.facing = facing;
		this.orientation = orientation;
	}

	public Camera getCamera() {
		return camera;
	}

	public int getFacing() {
		return facing;
	}

	public int getOrientation() {
		return orientation;
	}

	@Override
	public String toString() {
		// The index is visible only here, e.g. "Camera #0 : facing(2), orientation(90)".
		return "Camera #" + index + " : facing(" + facing + "), " + "orientation(" + orientation + ")";
	}

}
