/*
 * Stand-in for org.kobjects.base64.Base64 of the kobjects library (it came inside the ksoap2 jar, which no
 * registry serves): only the member the app calls, handed on to java.util.Base64.
 */
package org.kobjects.base64;

public class Base64 {

    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }
}
