/*
 * Produces the SHA-1 digest of a string's UTF-8 bytes as lowercase hex; FragmentAccount.loginSend
 * calls it before building the Account.
 */
package com.game.drisk.account;

import java.security.MessageDigest;

/** Hashes account passwords with SHA-1 before they are sent to the server. */
public class Encrypt {
	/** Returns a hexadecimal ASCII string. */
	public static String encrypt(String text) throws Exception {
		MessageDigest md = MessageDigest.getInstance("SHA-1");
		md.update(text.getBytes("UTF-8"));
		byte[] raw = md.digest();
		StringBuffer hexString = new StringBuffer();
        for (int i = 0; i < raw.length; i++) {
        	// Masking with 0xFF turns the signed byte into 0..255, so %02x always gives two
        	// digits: byte -1 becomes "ff" and byte 10 becomes "0a". The 20-byte digest yields 40
        	// characters.
        	hexString.append(String.format("%02x", 0xFF & raw[i]));
        }
        return hexString.toString();
	}
}
