package net.cp.util.security;

import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;

import net.cp.util.log.Log;
import net.cp.util.pool.CheckinNonpoolMemberException;
import net.cp.util.pool.CheckoutInterruptedException;
import net.cp.util.pool.CreatePoolMemberException;
import net.cp.util.pool.ExcessiveCheckinException;
import net.cp.util.pool.PoolingFactory;
import net.cp.util.pool.WrongPoolClassException;

/**
 * An abstract class which supports a Java cryptography implementation.
 * Concrete classes must implement the getKeySpec() method to provide the correct KeySpec for their
 * encryption scheme, and the getKeyMethod() and getEncryptionMethod() methods to return the strings
 * appropriate to their respective encryption scheme.
 */
public abstract class CryptoCipher extends StringCipher {

    //static fields
    private static final Log log = Log.getInstance(CryptoCipher.class);

    //constants
    static final int POOL_SIZE = 64;

    //instance fields
    private volatile PoolingFactory encryptCiphers = null;
    private volatile PoolingFactory decryptCiphers = null;
    private volatile SecretKey key = null;

    protected CryptoCipher() {
    }

    /**
     * Constructs a new CryptoCipher. The supplied key is not used.
     *
     * @param key The StringCipherKey (ignored)
     */
    public CryptoCipher(StringCipherKey key) {
    }

    /**
     * Concrete classes of this class must implement this method to provide the correct KeySpec for their
     * encryption scheme.
     */
    protected abstract KeySpec getKeySpec() throws EncryptionException;

    /**
     * Concrete classes must implement this method to return the string for the encryption algorithm that
     * should be used to build the secret key.
     */
    protected abstract String getKeyMethod();


    /**
     * Concrete classes must implement this method to return the encryption method that will be passed to
     * Cipher.getInstance().
     */
    protected abstract String getEncryptionMethod();


    /**
     * Lazy loads a secret key for encryption or decryption using the getKeySpec() abstract method.
     */
    private SecretKey getCipherKey() throws EncryptionException {
        if (key == null) {
            synchronized (CryptoCipher.class) {
                if (key == null) {
                    try {
                        key = SecretKeyFactory.getInstance(getKeyMethod()).generateSecret(getKeySpec());
                    }
                    catch (NoSuchAlgorithmException e) {
                        if (log.logError()) log.error("Unable to create secret key: " + e.getMessage());
                        throw new EncryptionException("Unable to create secret key.", e);
                    }
                    catch (InvalidKeySpecException e) {
                        if (log.logError()) log.error("Unable to create secret key: " + e.getMessage());
                        throw new EncryptionException("Unable to create secret key.", e);
                    }
                }
            }
        }
        return key;
    }


    /**
     * Internal method to checkout a pooled encryption cipher. The caller of this method is responsible for
     * checking the PoolableCipher back in when it is done.
     */
    protected PoolableCipher checkoutEncryptCipher() throws EncryptionException {
        if (encryptCiphers == null) {
            synchronized (this) {
                if (encryptCiphers == null) {
                    encryptCiphers = new CipherPoolingFactory(POOL_SIZE, 3600, Cipher.ENCRYPT_MODE, getEncryptionMethod(), getCipherKey());
                }
            }
        }
        try {
            return (PoolableCipher)encryptCiphers.checkoutPoolMemberBlocking();
        }
        catch (CheckoutInterruptedException e) {
            throw new EncryptionException("Thread has been interrupted.", e);
        }
        catch (CreatePoolMemberException e) {
            if (log.logError()) log.error("Unable to get encrypt cipher from pool: " + e.getMessage());
            throw new EncryptionException("Unable to get encrypt cipher from pool.", e);
        }
    }

    protected PoolableCipher checkoutDecryptCipher() throws EncryptionException {
        if (decryptCiphers == null) {
            synchronized (this) {
                if (decryptCiphers == null) {
                    decryptCiphers = new CipherPoolingFactory(POOL_SIZE, 3600, Cipher.DECRYPT_MODE, getEncryptionMethod(), getCipherKey());
                }
            }
        }
        try {
            return (PoolableCipher)decryptCiphers.checkoutPoolMemberBlocking();
        }
        catch (CheckoutInterruptedException e) {
            throw new EncryptionException("Thread has been interrupted.", e);
        }
        catch (CreatePoolMemberException e) {
            if (log.logError()) log.error("Unable to get decrypt cipher from pool: " + e.getMessage());
            throw new EncryptionException("Unable to get decrypt cipher from pool.", e);
        }
    }

    protected void checkinEncryptCipher(PoolableCipher cipher) throws EncryptionException {
        if (encryptCiphers != null && cipher != null) {
            try {
                encryptCiphers.checkinPoolMember(cipher);
            }
            catch (ExcessiveCheckinException e) {
                if (log.logError()) log.error("Unable to return cipher to encrypt pool: " + e.getMessage());
                throw new EncryptionException("Unable to return cipher to encrypt pool.", e);
            }
            catch (CheckinNonpoolMemberException e) {
                if (log.logError()) log.error("Unable to return cipher to encrypt pool: " + e.getMessage());
                throw new EncryptionException("Unable to return cipher to encrypt pool.", e);
            }
            catch (WrongPoolClassException e) {
                if (log.logError()) log.error("Unable to return cipher to encrypt pool: " + e.getMessage());
                throw new EncryptionException("Unable to return cipher to encrypt pool.", e);
            }
        }
    }


    protected void checkinDecryptCipher(PoolableCipher cipher) throws EncryptionException {
        if (decryptCiphers != null && cipher != null) {
            try {
                decryptCiphers.checkinPoolMember(cipher);
            }
            catch (ExcessiveCheckinException e) {
                if (log.logError()) log.error("Unable to return cipher to decrypt pool: " + e.getMessage());
                throw new EncryptionException("Unable to return cipher to decrypt pool.", e);
            }
            catch (CheckinNonpoolMemberException e) {
                if (log.logError()) log.error("Unable to return cipher to decrypt pool: " + e.getMessage());
                throw new EncryptionException("Unable to return cipher to decrypt pool.", e);
            }
            catch (WrongPoolClassException e) {
                if (log.logError()) log.error("Unable to return cipher to decrypt pool: " + e.getMessage());
                throw new EncryptionException("Unable to return cipher to decrypt pool.", e);
            }
        }
    }

}
