package net.cp.util.security;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.spec.DESKeySpec;

import net.cp.util.log.Log;

/**
 * A StringCipher which uses DES encryption with a statically-defined key.
 */
public class DESStringCipher extends CryptoCipher {

    //static fields
    private static final Log log = Log.getInstance(DESStringCipher.class);

    //constants
    private static final String DES_ENCRYPTION_METHOD = "DES/ECB/NoPadding";
    private static final String DES_KEY_METHOD = "DES";
    private static final int DES_KEY_LENGTH = 8;
    //placeholder key material
    private static final byte[] DEFAULT_KEY = { (byte)0x01, (byte)0x23, (byte)0x45, (byte)0x67, (byte)0x89, (byte)0xab, (byte)0xcd, (byte)0xef };

    //instance fields
    private SecretKey key = null;


    protected DESStringCipher() {
    }


    /**
     * Constructs a new DESStringCipher. The supplied key is not used.
     */
    public DESStringCipher(StringCipherKey key) {
    }

    /**
     * @see net.cp.util.security.CryptoCipher#getEncryptionMethod()
     */
    @Override
    protected String getEncryptionMethod() {
        return DES_ENCRYPTION_METHOD;
    }


    /**
     * @see net.cp.util.security.CryptoCipher#getKeyMethod()
     */
    @Override
    protected String getKeyMethod() {
        return DES_KEY_METHOD;
    }

    /**
     * @see net.cp.util.security.CryptoCipher#getKeySpec()
     */
    @Override
    protected KeySpec getKeySpec() throws EncryptionException {
        try {
            return new DESKeySpec(DEFAULT_KEY);
        }
        catch (InvalidKeyException e) {
            throw new EncryptionException("Unable to obtain DES key spec.", e);
        }
    }


    /**
     * @see net.cp.util.security.StringCipher#encryptString(java.lang.String)
     */
    @Override
    public String encryptString(String plainText) throws EncryptionException {
        String encodedEncryptedText = null;
        PoolableCipher pCipher = null;
        try {
            pCipher = checkoutEncryptCipher();
            byte[] plainBytes = plainText.getBytes("UTF-8");
            byte[] encryptedText;
            int blockLength = (plainBytes.length >> 3) << 3;
            blockLength = (blockLength == plainBytes.length) ? blockLength : blockLength + 8;
            byte[] block = new byte[blockLength];
            System.arraycopy(plainBytes, 0, block, 0, plainBytes.length);
            if (plainBytes.length < block.length) block[plainBytes.length] = 0; //pad with null byte
            encryptedText = pCipher.getCipher().doFinal(block);
            encodedEncryptedText = binToHex(encryptedText);
        }
        catch (UnsupportedEncodingException e) {
            log.error("StringCipher: Unsupported Encoding Exception for UTF-8!!!!! This JVM is NOT supported.");
            throw new EncryptionException(e);
        }
        catch (Exception e) {
            throw new EncryptionException(e);
        }
        finally {
            checkinEncryptCipher(pCipher);
        }
        return DES_SCHEME + encodedEncryptedText;
    }


    /**
     * @see net.cp.util.security.StringCipher#decryptString(java.lang.String)
     */
    @Override
    public String decryptString(String cipherText) throws EncryptionException {
        String clearTextString = null;
        PoolableCipher pCipher = null;
        try {
            byte[] encryptedText = hexToBin(cipherText);
            byte[] clearText;
            pCipher = checkoutDecryptCipher();
            byte[] block = pCipher.getCipher().doFinal(encryptedText);
            int i;
            for (i = 0; i < block.length; i++) {
                if (block[i] == 0) break;
            }
            clearText = new byte[i];
            System.arraycopy(block, 0, clearText, 0, i);
            clearTextString = new String(clearText, "UTF-8");
        }
        catch (Exception e) {
            throw new EncryptionException(e);
        }
        finally {
            checkinDecryptCipher(pCipher);
        }
        return clearTextString;
    }


    /**
     * Converts a string of bytes represented in hexadecimal notation into a binary array.
     * @param hexString A string of hexadecimal digits representing bytes in binary notation.
     * @return A byte array containing the binary equivalents of the bytes represented in the hex string.
     */
    private byte[] hexToBin(String hexString) {
        int numBytes = hexString.length() / 2;
        byte[] bytes = new byte[numBytes];
        for (int i = 0; i < numBytes; i++) {
            String tmp = hexString.substring(2 * i, 2 * i + 2);
            bytes[i] = (byte)(0xff & Integer.parseInt(tmp, 16));
        }
        return bytes;
    }


    /**
     * Converts an array of bytes into a string of bytes represented in hexadecimal notation.
     * @return A string of hexadecimal digits representing bytes in binary notation.
     * @param bytes A byte array containing the binary bytes.
     */
    private String binToHex(byte[] bytes) {
        String curChar;
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            curChar = Integer.toHexString(0xff & bytes[i]).toUpperCase();
            if (curChar.length() == 1) sb.append("0");
            sb.append(curChar);
        }
        return sb.toString();
    }
}
