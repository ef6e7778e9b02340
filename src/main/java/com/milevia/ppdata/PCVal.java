package com.milevia.ppdata;

/**
 * Holds the billing public key that IabHelper checks purchase signatures with.
 */
public class PCVal {

    /**
     * The base64 public key of the app's billing account. No such key is carried by this code, so
     * this answers empty, and with an empty key no purchase signature verifies.
     */
    public static String getEPK() {
        return "";
    }
}
