// Stand-in for the maker's licence SDK, which can't be had: it always refuses (throws), so the licence checks stay in force.
package com.solrifen.amp.base.sdk.crypt;

import java.security.GeneralSecurityException;

/**
 * Decrypts an app's cer (certificate) text with the maker's public key. This stand-in has no key and decrypts
 * nothing: every call throws.
 */
public final class CerDecrypt {

    private CerDecrypt() {
    }

    public static String getPublicKey() throws GeneralSecurityException {
        throw new GeneralSecurityException("The licence SDK is not available: no public key for the cer.");
    }

    public static String decrypt(String cer, String publicKey) throws GeneralSecurityException {
        throw new GeneralSecurityException("The licence SDK is not available: the cer can't be decrypted.");
    }
}
