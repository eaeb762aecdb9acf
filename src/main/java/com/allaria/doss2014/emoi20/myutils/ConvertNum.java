/*
 * Formats numbers for display: milliseconds as mm:ss and byte counts as decimal megabytes with one
 * digit after the point.
 */
package com.allaria.doss2014.emoi20.myutils;

public class ConvertNum {
	public static synchronized String milliToSecs(long millisecs) {
		String timestamp="00:00";
		if(millisecs>0){
			StringBuffer sb = new StringBuffer();
			// Minutes are not capped at 59. For example, 3725000 ms gives "62:05".
			long times = millisecs / (1000 * 60);
			sb.append(times < 10 ? "0" + times : times);
			times = (millisecs % (1000 * 60)) / 1000;
			sb.append(":").append(times < 10 ? "0" + times : times);
			timestamp = sb.toString();
		}
		return timestamp;
	}

	public static synchronized String longToSize(long size_num) {
		String ret = "";
		if(size_num>0){
			// Dividing by 100000 gives tenths of a decimal MB. For example, 2345678 becomes 23,
			// shown as "2.3MB". Values below 100000 show "0.0MB".
			size_num = size_num / (1000 * 100);
			StringBuffer s = new StringBuffer();
			long top = size_num / 10;
			s.append(top + ".");
			long img = size_num % 10;
			s.append(img + "MB");
			ret = s.toString();
		}else {
			ret = "0 KB";
		}
		return ret;
	}
}
