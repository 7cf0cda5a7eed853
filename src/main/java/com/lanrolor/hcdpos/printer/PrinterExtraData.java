/*
 * A Parcelable with no fields that the printer service sends back; writing puts nothing in the
 * parcel and reading builds a fresh, empty instance.
 */
package com.lanrolor.hcdpos.printer;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Extra data the printer service hands back through IPrinterManager.getPrinterExtraData().
 */
public class PrinterExtraData implements Parcelable {

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}

	/**
	 * The read side must mirror writeToParcel: if a field is ever added, write it and read it back
	 * in the same order.
	 */
	public static final Creator<PrinterExtraData> CREATOR = new Creator<PrinterExtraData>() {
		@Override
		public PrinterExtraData createFromParcel(Parcel source) {
			return new PrinterExtraData();
		}

		@Override
		public PrinterExtraData[] newArray(int size) {
			return new PrinterExtraData[size];
		}
	};
}
