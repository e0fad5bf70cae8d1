package net.cp.util.security;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

/**
 * A thin wrapper around a Java cryptography Cipher class. Instances of this class are poolable and are
 * keyed a combination of the encryption mode (encrypt or decrypt) and the encryption method (a string such as
 * "DES/ECB/NoPadding").
 */
public class PoolableCipher {

    //instance fields
    private Cipher cipher = null;

    /**
     * Construct a new Cipher. Note that because this class is poolable, instances of this class must never
     * be directly instantiated by the caller. Rather, the appropriate checkoutXXXCipher methods in the CryptoCipher
     * class should be used so that the PoolableCipher will be checked out, and released after use by the
     * appropriate checkinXXXCipher methods.
     *
     * @param method The encryption method, such as DES.
     * @param mode The encryption mode, such as Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE.
     * @param key The encryption key to use when encrypting/decrypting using this cipher.
     * @throws NoSuchAlgorithmException
     * @throws NoSuchPaddingException
     * @throws InvalidKeyException
     */
	public PoolableCipher(String method, int mode, Key key) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException {
 		cipher = Cipher.getInstance(method);
 		cipher.init(mode, key);
	}

	Cipher getCipher() {
	    return cipher;
	}

}
