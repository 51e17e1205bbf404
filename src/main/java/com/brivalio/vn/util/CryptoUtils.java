/*
 * Gathers the app's encoding helpers: Base64 in both directions, string reversal, hex digests,
 * decryption of fields with the stored cipher keys, and the time-stamped token that signed
 * requests carry. decodeField and decodeUrl wrap Base64 in string reversals, and getStaticSalt
 * passes a fixed value through decodeField to feed the request token. Two static fields are shared
 * across the process: requestTime, which each signing call overwrites, and cachedDeviceId, which
 * is filled on first use. It also offers package-name and device-model checks.
 */
package com.brivalio.vn.util;

import android.content.Context;
import android.os.Build;
import android.util.Base64;

import com.brivalio.vn.application.AppController;
import com.brivalio.vn.model.CipherKeys;
import com.brivalio.vn.service.RequestParam;
import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/*
 * @Description: All cryptography parts put here
 * */
public class CryptoUtils {
	/**
	 * Empty until getDeviceHash succeeds, then reused for the rest of the process.
	 */
	private static String cachedDeviceId = "";
	/**
	 * Millisecond time of the latest signing call; both builders overwrite it, so a reader sees
	 * whichever ran last.
	 */
	public static long requestTime = 0;
	
	/**
	 * Null or blank input returns null. Without cipher keys the trimmed input comes back
	 * unchanged. A failed decryption gives "" from AesCipher.
	 */
	public static String decryptField(String token){
		if(token == null || token.trim().isEmpty()) return null;
		token = token.trim();
		
		CipherKeys keys = AppController.getInstance().getSettingsStore().getCipherKeys();
		if(keys != null){
			token = AesCipher.decryptAes(token, keys);
			token = token != null?token.trim():token;
		}
		return token;
	}
	
	/**
	 * Reverses, then Base64-decodes: "jJWY" reverses to "YWJj", which decodes to "abc".
	 */
	public static String decodeField(String str){
		if(str == null || str.trim().trim().isEmpty()) return null;
		
		//Reverse string and base64 decode
		String result = base64Decode(reverseString(str));
		return result;
	}
	
	public static boolean isOfficialPackage(Context context){
		return context.getPackageName().equals("com.brivalio.vn");
	}
	
	/**
	 * Case-insensitive substring match on the model string reported by AppController.
	 */
	public static boolean isEmulator(){
		String deviceModel = AppController.getInstance().getDeviceModel().toLowerCase();
		return deviceModel.contains("emulator") || deviceModel.contains("genymotion");
	}
	
	/**
	 * The token is the MD5 hex of a fixed prefix, the current millis and the static salt. The same
	 * millis go out as "time", here as a String.
	 */
	public static List<RequestParam> buildRequestParams(){
		requestTime = Calendar.getInstance(Locale.ENGLISH).getTimeInMillis();
		String token = md5("VSZpI2J2WKvfpCvg" + requestTime + getStaticSalt());
		List<RequestParam> requestParams = new ArrayList<RequestParam>();
		requestParams.add(new RequestParam("token", token));
		requestParams.add(new RequestParam("time", requestTime+""));
		return requestParams;
	}
	
	/**
	 * Signs like buildRequestParams but writes into a RequestParams object, creating one when
	 * given null, and puts time as a long.
	 */
	public static RequestParams addSignedParams(RequestParams paramsToCheck){
		if(paramsToCheck == null) paramsToCheck = new RequestParams();
		requestTime = Calendar.getInstance(Locale.ENGLISH).getTimeInMillis();
		String token = md5("VSZpI2J2WKvfpCvg" + requestTime + getStaticSalt());
		paramsToCheck.put("token", token);
		paramsToCheck.put("time", requestTime);
		return paramsToCheck;
	}
	
	/**
	 * Returns null for null input or when decoding throws. The bytes are read with the platform
	 * default charset and trimmed.
	 */
	public static String base64Decode(String str){
		String res = null;
		if(str != null){
			try{
				res = new String(Base64.decode(str, Base64.DEFAULT)).trim();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		return res;
	}
	
	public static String base64Encode(String str){
		String res = null;
		if(str != null){
			try{
				res = new String(Base64.encode(str.getBytes(), Base64.DEFAULT)).trim();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		return res;
	}
	
	public static String reverseString(String str){
		return str == null ? "" : new StringBuilder(str).reverse().toString();
	}
	
	/**
	 * OR-ing 0x100 forces three hex digits, and substring(1,3) drops the leading 1, so byte 0x0a
	 * becomes "10a" and then "0a". A blank algorithm name returns "", and an unknown one returns
	 * null.
	 */
	public static String hashString(String message, String algorithm) {
		if (algorithm == null || algorithm.trim().isEmpty()) {
			return "";
		}
        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            byte[] hashedBytes = md.digest(message.getBytes());
            StringBuffer digest = new StringBuffer();
            for (int i = 0; i < hashedBytes.length; ++i) {
            	digest.append(Integer.toHexString((hashedBytes[i] & 0xFF) | 0x100).substring(1,3));
            }
            return digest.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch(IndexOutOfBoundsException e){
        	e.printStackTrace();
        }
        return null;
	}
	
	public static String md5(String token){
		return hashString(token, "MD5");
	}
	
	/**
	 * Decoded again on every call; nothing is cached.
	 */
	public static String getStaticSalt(){
		return decodeField("==wajFGavFmbhVHZttGZ");
	}
	
	/**
	 * If hashing throws, the cache stays empty and the next call tries again.
	 */
	public static String getDeviceHash(Context context){
		if(cachedDeviceId == null || cachedDeviceId.isEmpty()){
			try {
				cachedDeviceId = md5(AppController.getInstance().getDeviceModel()+AppController.getInstance().getAndroidId()+AppController.getInstance().getDeviceImei(context)+Build.MANUFACTURER);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return cachedDeviceId;
	}
	
	/**
	 * Reverses, Base64-decodes, reverses again, then percent-decodes as UTF-8. A failed Base64
	 * step becomes "" through reverseString.
	 */
	public static String decodeUrl(String url){
		if(url == null) return null;
		String decodeUrl = reverseString(base64Decode(reverseString(url)));
		try {
			decodeUrl = URLDecoder.decode(decodeUrl, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return decodeUrl;
	}
}
