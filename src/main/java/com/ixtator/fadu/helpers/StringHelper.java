package com.ixtator.fadu.helpers;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/******************************************************************************
 * This class helps with some string operations needed all over the app
 *****************************************************************************/
public class StringHelper {

    // This function tells whether the string is null or ""
    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    // This function gets the md5 of the UTF-8 bytes of the string, as 32 lowercase hex digits
    public static String md5(String s) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(Charset.forName("UTF-8")));

        StringBuilder hex = new StringBuilder();
        for (byte b : digest)
            hex.append(String.format("%02x", b & 0xff));

        return hex.toString();
    }
}
