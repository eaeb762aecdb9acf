/*
 * Converts byte arrays between text encodings. bytesToHexText writes each byte as two uppercase
 * hex digits and a space. The UTF-16 helpers re-encode big- or little-endian units as UTF-8.
 * unicodeEscapes_To_String parses groups of 'u' plus four hex digits into big-endian UTF-16 and
 * passes the result through unicode_To_utf_8 to build a String.
 */
package com.allaria.doss2014.emoi20.myutils;

import java.io.UnsupportedEncodingException;

public class MyUtils {
	
	//------------------------------------------------------------------------------------------------------
	// bytes -> hex text
	public byte[] bytesToHexText(byte[] bufByte) {	    
	    // Empty input returns null rather than an empty array.
	    if (bufByte.length == 0) return null;
	    
	    // Each input byte takes three output bytes, including a trailing space after the last one.
	    byte[] codes = new byte[bufByte.length*3];
	    
	    for (int i=0; i < bufByte.length; i++) {
	        // The right shift sign-extends negative bytes, but masking with 0x0F keeps only the
	        // high nibble. Values 10 to 15 plus 0x37 land on 'A' to 'F', so 0xAB becomes 'A', 'B',
	        // ' '.
	        int myByter1 = (byte)((bufByte[i] >> 4) & 0x0F);
	        if (myByter1 > 9)  {
	        	myByter1 += 0x37;
	        } else {
	        	myByter1 += 0x30;
	        }
	        
	        codes[i*3] = (byte) myByter1;   

	        int myByter2 = (byte)(bufByte[i] & 0x0F);
	        if (myByter2 > 9)  {
	        	myByter2 += 0x37;
	        } else {
	        	myByter2 += 0x30;
	        }
	        
	        codes[i*3+1] = (byte) myByter2;        
	        codes[i*3+2] = 0x20;        
	    }
	    
	    return codes;
      
	}
	
	/**
	 * Only the first bytesize bytes are converted. A bytesize of zero ends in null from
	 * bytesToHexText.
	 */
	public byte[] bytesToHexTextWithLength(byte[] bufByte,int bytesize) {
	    byte[] blackByte = new byte[bytesize];
	    
	    for (int i=0; i<bytesize; i++) 
	        blackByte[i] = bufByte[i];
	    
	    return bytesToHexText(blackByte);        
	}
	
	//------------------------------------------------------------------------------------------------------
	// unicode -> utf-8
	public byte[] unicode_To_utf_8(byte[] p,int size) {
	    // Reads big-endian UTF-16 units into UTF-8, so ASCII stays one byte and 0x4E 0x2D gives
	    // E4 B8 AD. An odd last byte is ignored.
	    return utf16ToUtf8(p, size, "UTF-16BE");
	}
	
	/**unicode => utf-8(ok)**/
	public byte[] unicodeLE_To_utf_8(byte[] p,int size) {
	    // The same for little-endian UTF-16 units.
	    return utf16ToUtf8(p, size, "UTF-16LE");
	}

	private byte[] utf16ToUtf8(byte[] p, int size, String charset) {
	    try {
	        // size & ~1 clears the low bit, so 5 bytes are read as 4. UTF-16BE and UTF-16LE are
	        // charsets every Java runtime supports, so the empty-array fallback does not occur in
	        // practice.
	        return new String(p, 0, size & ~1, charset).getBytes("UTF-8");
	    } catch (UnsupportedEncodingException e) {
	        return new byte[0];
	    }
	}
	
	public String unicodeEscapes_To_String(byte[] readBuf){
	    byte mysource[] = new byte[readBuf.length];
	    
	    int jLen = 0;
	    // Input is read in 5-byte slots, and each well-formed slot yields one big-endian UTF-16
	    // unit. For example, "u0041" gives 0x00 0x41, which is "A".
	    for (int i = 0;i < readBuf.length;i += 5) {
	        byte temp = 0;
	        
	        // every 5-byte slot takes two output bytes, decoded or not
	        if ((readBuf[i] != 'u') || (i + 4 >= readBuf.length)) {
	            // Skipped slots leave two zero bytes in the zero-filled buffer, and these decode
	            // to a NUL character.
	            jLen += 2;
	            continue;
	        }
	        
	        // Digits at or above 'a' are read as lowercase letters a to f. The first two digits
	        // form the high byte and the last two the low byte.
	        if (readBuf[i+ 1] >= 'a')
	            temp = (byte)((readBuf[i+ 1] - 'a') + (byte)10);
	        else
	            temp = (byte) (readBuf[i+ 1] - '0');
	        
	        mysource[jLen] = (byte) (temp << 4);

	        if (readBuf[i + 2] >= 'a')
	            temp = (byte) ((readBuf[i + 2] - 'a') + (byte)10);
	        else
	            temp = (byte) (readBuf[i + 2] - '0');
	        
	        mysource[jLen] |= (byte) (temp & 0x0f);

	        if (readBuf[i + 3] >= 'a')
	            temp = (byte) ((readBuf[i + 3] - 'a') + (byte)10);
	        else
	            temp = (byte) (readBuf[i + 3] - '0');
	        
	        mysource[jLen + 1] = (byte) (temp << 4);

	        if (readBuf[i + 4] >= 'a')
	            temp = (byte) ((readBuf[i + 4] - 'a') + (byte)10);
	        else
	            temp = (byte) (readBuf[i + 4] - '0');
	        
	        mysource[jLen + 1] |= (byte) (temp & 0x0f);
	        
	        jLen+= 2;     
	        
	    }  
	    
	    // jLen grows by 2 for every slot, so it is zero only for empty input.
	    if (jLen == 0) return null;
	    
	    String source = null;
	    byte mychinese[] = unicode_To_utf_8(mysource,jLen);
	    
	    try {
	        source = new String(mychinese,0,mychinese.length,"UTF-8");
	    } catch (UnsupportedEncodingException e) {
	        e.printStackTrace();
	    }
	    
	    return source;
	}

}
