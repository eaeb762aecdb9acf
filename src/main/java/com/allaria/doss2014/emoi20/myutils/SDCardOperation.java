/*
 * Reports whether external storage is mounted with read/write access; any exception while querying
 * it yields false.
 */
package com.allaria.doss2014.emoi20.myutils;

import android.os.Environment;

public class SDCardOperation {

	// SDカード是否存在，存在與否
	public static boolean IsExistSdCard() {
		boolean fExist = false;

		try {
			fExist = (Environment.getExternalStorageState()
					.equals(Environment.MEDIA_MOUNTED));

		} catch (Exception e) {
			fExist = false;
			e.printStackTrace();
		}

		return fExist;
	}
}
