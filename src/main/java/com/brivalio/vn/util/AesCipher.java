/*
 * Decrypts a Base64 token with AES in CBC mode, using the key and IV held in a CipherKeys object,
 * and returns the UTF-8 text.
 */
package com.brivalio.vn.util;

import android.util.Base64;

import com.brivalio.vn.model.CipherKeys;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {

	/**
	 * Any exception from key setup, Base64 decoding or decryption is printed and swallowed, so
	 * callers get "" rather than null.
	 */
	public static String decryptAes(String token, CipherKeys keys){
		String result = "";

		try {
			String iv = keys.getIv();
			IvParameterSpec ivspec = new IvParameterSpec(iv.getBytes("UTF-8"));

			String encryptionKey = keys.getKey();
			SecretKeySpec newKey = new SecretKeySpec(encryptionKey.getBytes(), "AES");

			Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");

			cipher.init(Cipher.DECRYPT_MODE, newKey, ivspec);

			// With no padding scheme the plaintext keeps its full block length, so callers such as
			// decryptField trim the result.
			byte[] decrypted = cipher.doFinal(Base64.decode(token, 0));

			result = new String(decrypted, "UTF8");
		} catch (Exception e) {
			System.out.println(e.toString());
		}

		return result;
	}
}
