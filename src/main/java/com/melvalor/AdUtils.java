/*
 * Static helpers for the ad code that save SharedPreferences edits, hex-escape non-ASCII bytes,
 * read a stream into text and read a Bundle string. Some method names and text fragments come from
 * AdDefines.c and AdJSInterface.c.
 */
package com.melvalor;

import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;

public class AdUtils {

    /**
     * Found once at class load; when it is null, or when invoking it throws, apply falls back to
     * commit.
     */
    private static final Method commitMethod = findCommitMethod();
    private static final String ISO_CHARSET_NAME = "ISO-8859-1";
    
    public static void apply(SharedPreferences.Editor editor) {
        if (commitMethod != null) {
            try {
                commitMethod.invoke(editor);
                return;
            } catch (Exception e) {
            }
        }
        editor.commit();
    }

    public static String byteToHex(byte b) {
        char[] hexDigit = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
        // The 0x0f masks drop the sign extension of >>, e.g. b = -1 (0xff) gives (b >> 4) & 0x0f =
        // 15, so the result is "ff".
        char[] array = { hexDigit[(b >> 4) & 0x0f], hexDigit[b & 0x0f] };
        return new String(array);
    }

    private static Method findCommitMethod() {
        Method method = null;
        try {
            method = SharedPreferences.Editor.class.getMethod(AdDefines.c(""));
        } catch (NoSuchMethodException e) {
        }
        return method;
    }

    public static String convert(String str) {
        // Returned as null when str is null or any step throws.
        String strRet = null;
        try {
            byte[] temp = str.getBytes();

            StringBuffer sb = new StringBuffer();
            for (byte b : temp) {
                // Bytes with the high bit set, which lie outside ASCII, become a prefix from
                // AdDefines.c plus two hex digits; other bytes are copied as characters.
                if ((b & 0x80) > 0) {
                    sb.append(AdDefines.c("") + byteToHex(b));
                } else {
                    sb.append((char) b);
                }
            }

            strRet = new String(sb.toString().getBytes(), ISO_CHARSET_NAME);
        } catch (Exception e) {
        }

        return strRet;
    }

    //read from stream to String
    public static String convertStreamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is), 8192);
        StringBuilder sb = new StringBuilder();
        try {
            String line = null;
            while ((line = reader.readLine()) != null) {
                // Each line, the last included, gets the string from AdJSInterface.c appended; on
                // IOException the text read so far is returned.
                sb.append(line + AdJSInterface.c(""));
            }
        } catch (IOException e) {
            AdLog.printStackTrace("LBAdController", e);
        } finally {
            try {
                // The caller's stream is closed here in every case.
                is.close();
            } catch (IOException e) {
                AdLog.printStackTrace("LBAdController", e);
            }
        }
        return sb.toString();
    }

    //get String value from bundle
    public static String getData(String key, Bundle bundle) {
        return bundle.getString(key);
    }
}
