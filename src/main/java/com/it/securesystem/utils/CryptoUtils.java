package com.it.securesystem.utils;

/**
 * Holds the place of the decryption Prefs.getKey applies to the stored key. By the project's rules
 * nothing is decoded here: decrypt always throws, so getKey falls back to the stored value.
 */
public final class CryptoUtils
{
    private CryptoUtils()
    {
    }

    public static String decrypt(String encrypted, String key)
    {
        throw new UnsupportedOperationException("No decoder in this build");
    }
}
