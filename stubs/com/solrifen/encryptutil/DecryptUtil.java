// Stand-in for the maker's licence SDK, which can't be had: it always refuses (throws), so the licence checks stay in force.
package com.solrifen.encryptutil;

import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.Map;

/**
 * Decrypts an RSA-signed licence file into its key/value pairs. This stand-in has no key and decrypts nothing:
 * every call throws.
 */
public final class DecryptUtil {

    private DecryptUtil() {
    }

    @SuppressWarnings("rawtypes")
    public static Map rsaDecrypt(InputStream in) throws GeneralSecurityException {
        throw new GeneralSecurityException("The licence SDK is not available: the licence file can't be decrypted.");
    }
}
