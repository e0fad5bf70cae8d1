package net.cp.util.security;

import java.io.Serializable;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * StringCipherKeys wrap the Java cryptography SecretKey instances.
 */
public class StringCipherKey implements Serializable {

    //constants
    private static final String ENCRYPTION_METHOD = "DESede";
    public static final int KEY_LENGTH = 24;

    //instance fields
    private SecretKey key = null;

    /**
     * Construct a new StringCipherKey.
     *
     * @param rawKey The key material used to create the raw secret key
     * @throws BadKeyException If the key material is shorter than KEY_LENGTH
     */
    public StringCipherKey(byte[] rawKey) throws BadKeyException {
        this(rawKey, ENCRYPTION_METHOD, KEY_LENGTH);
    }

    /**
     * Construct a new StringCipherKey.
     *
     * @param rawKey The key material used to create the raw secret key
     * @param encryptionMethod The String name of the encryption algorithm to use as the second parameter
     * to the SecretKeySpec constructor (e.g., DESede for the triple DES).
     * @param keyLength The number of key bytes to use from rawKey
     * @throws BadKeyException If the key material is shorter than keyLength
     */
    public StringCipherKey(byte[] rawKey, String encryptionMethod, int keyLength) throws BadKeyException {
        if (rawKey.length < keyLength) {
            throw new BadKeyException("Supplied key is not long enough");
        }

        key = new SecretKeySpec(rawKey, 0, keyLength, encryptionMethod);
    }


    /**
     * Returns the internal JCE SecretKey instance.
     *
     * @return the internal JCE SecretKey instance.
     */
    SecretKey getJceKey() {
        return key;
    }

}
