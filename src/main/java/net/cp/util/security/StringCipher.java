package net.cp.util.security;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.cp.util.log.Log;

/**
 * <p>Use a StringCipher to hash out (encrypt) strings, or unhash them (decrypt). Since at least one variant of
 * the raw cryptographic Ciphers is NOT always threadsafe, StringCiphers abstract away the complexity of
 * using temporary ciphers for the task.</p>
 *
 * <p>The encrypted form is prefixed with its scheme (e.g., {DES}), which selects the cipher on decryption.</p>
 */
public class StringCipher implements Serializable {

    //static fields
    private static final Log log = Log.getInstance(StringCipher.class);

    //public values
    public static final String CPE_SCHEME = "{CPE}";
    public static final String DES_SCHEME = "{DES}";
    public static final String AES_SCHEME = "{AES}";
    public static final String PLAIN_SCHEME = "{PLAIN}";


    private static final class ParsedString {

        //instance fields
        private String cipherText = null;
        private String scheme = null;

        public ParsedString(String string) {
            int schemeEnd = string.indexOf('}');
            if (string.startsWith("{") && schemeEnd > -1) {
                scheme = string.substring(0, schemeEnd + 1);
                cipherText = string.substring(schemeEnd + 1);
            }
            else {
                cipherText = string;
                scheme = defaultCipher.DEFAULT_SCHEME;
            }
        }

        public String getCipherText() { return cipherText; }

        public String getScheme() { return scheme; }

    }

    //the singleton instance of the StringCipher
    private final static StringCipher defaultCipher = new StringCipher();

    static {
        registerCipher(DES_SCHEME, new DESStringCipher());
        registerCipher(AES_SCHEME, new AESStringCipher());
        registerCipher(CPE_SCHEME, new CPEStringCipher());
        registerCipher(PLAIN_SCHEME, new PLAINStringCipher());
    }

    //instance fields
    private String DEFAULT_SCHEME = DES_SCHEME;
    private Map ciphers = new HashMap();

    /**
     * Creates a new StringCipher. Note that this is not private so subclasses may extend this class, but
     * StringCipher is a singleton. Instantiators are requested to not construct instances of this class
     * themselves. Rather, the StringCipher.getInstance() methods should be used to obtain the correct
     * instance.
     */
    protected StringCipher() {
    }

    /**
     * Creates a new StringCipher. The supplied key is not used.
     */
    public StringCipher(StringCipherKey key) {
    }


    protected synchronized static void registerCipher(String scheme, StringCipher cipher) {
        defaultCipher.ciphers.put(scheme, cipher);
    }

    /**
     * Get the default StringCipher instance.
     *
     * @return The default StringCipher instance, same as getInstance().
     * @throws BadKeyException Declared for callers; not thrown by this method.
     */
    public static StringCipher getDefaultCipher() throws BadKeyException {
        return StringCipher.getInstance();
    }

    /**
     * Sets the default scheme to be used by encryptString
     *
     * @param scheme The scheme to use by default
     * @throws UnknownSchemeException No such scheme is found
     */
    public void setDefaultScheme(String scheme) throws UnknownSchemeException {
        // Try to get the cipher, so we can make sure it's valid
        getStringCipher(scheme);

        DEFAULT_SCHEME = scheme;
    }


    /**
     * Is used internally for debugging
     *
     * @return Returns the registered schemes
     */
    Iterator getRegisteredSchemes() {
        return ciphers.keySet().iterator();
    }

    /**
     * Returns the default scheme to be used by encryptString
     *
     * @return The default scheme.
     */
    public String getDefaultScheme() {
         return DEFAULT_SCHEME;
    }

    /**
     * Returns the StringCipher instance to be used by encrypt/decryptString. The methods of instances returned
     * by this method should only be used directly to explicitly specify a particular scheme. This should
     * rarely be done. The normal way to use the instance is to call StringCipher.getInstance().encryptString(string).
     *
     * @return A StringCipher instance which may be used to en/dcrypt strings.
     */
    public static StringCipher getInstance() {
        return defaultCipher;
    }

    /**
     * Returns an instance of the StringCipher for the given scheme. This StringCipher can only encode and
     * decode strings from that particular encryption scheme.
     *
     * @param scheme The String cipher scheme (e.g., DES, AES).
     * @return The StringCipher for the given scheme
     */
    public static StringCipher getInstance(String scheme) throws UnknownSchemeException {
        return getStringCipher(scheme);
    }

    /**
     * Encrypt the specified plain text string using the default scheme.
     *
     * @param plainText The plain text string that is to be encrypted
     * @return The encrypted cipher text
     * @throws EncryptionException An encryption failure (e.g., unsupported encryption scheme).
     */
    public String encryptString(String plainText) throws EncryptionException {
        return encryptString(plainText, defaultCipher.DEFAULT_SCHEME);
    }

    /**
     * Encrypt the specified plain text string using the given scheme.
     *
     * @param plainText The plain text string that is to be encrypted
     * @param scheme The encryption scheme (e.g., DES, AES)
     * @return The encrypted cipher text
     * @throws EncryptionException An encryption failure (e.g., unsupported encryption scheme).
     */
    public String encryptString(String plainText, String scheme) throws EncryptionException {
        return getStringCipher(scheme).encryptString(plainText);
    }

    /**
     * Decrypt the specified encrypted cipher text string using the scheme parsed from the cipher text.
     *
     * @param cipherText The encrypted cipher text string that is to be decrypted
     * @return The plain text
     * @throws EncryptionException An encryption failure (e.g., unsupported encryption scheme).
     */
    public String decryptString(String cipherText) throws EncryptionException {
        ParsedString ps = new ParsedString(cipherText);
        return decryptString(ps.getCipherText(), ps.getScheme());
    }


    /**
     * Decrypt the specified encrypted cipher text string using the given scheme.
     *
     * @param cipherText The encrypted cipher text string that is to be decrypted
     * @param scheme The encryption scheme (e.g., DES, AES) used when the cipher text was originally encrypted
     * @return The plain text
     * @throws EncryptionException An encryption failure (e.g., unsupported encryption scheme).
     */
    public String decryptString(String cipherText, String scheme) throws EncryptionException {
        return getStringCipher(scheme).decryptString(cipherText);
    }


    /**
     * Verify a plain text string verses an encrypted cipher text string. The scheme of the provided cipher
     * text string will be parsed, and that scheme will be used.
     *
     * @param plainText The plain text to check
     * @param cipherText The cipher text, prefixed with its scheme, to check against
     * @return True if the plain text verifies, false if it does not.
     */
    public boolean verifyPlaintext(String plainText, String cipherText) throws EncryptionException {
        ParsedString ps = new ParsedString(cipherText);
        return verifyPlaintext(plainText, ps.getCipherText(), ps.getScheme());
    }


    /**
     * Verify a plain text string verses an encrypted cipher text string.
     *
     * @param plainText The plain text to check
     * @param cipherText The cipher text, without scheme prefix, to check against
     * @param scheme The encryption scheme (e.g., DES, AES) used when the cipher text was originally encrypted
     * @return True if the plain text verifies, false if it does not.
     */
    public boolean verifyPlaintext(String plainText, String cipherText, String scheme) throws EncryptionException {
        // First, try the easy thing to do by encrypting the plaintext
        String encrypted = encryptString(plainText, scheme);
        if ((scheme + cipherText).equals(encrypted)) {
            return true;
        }
        // OK, we have to do the hard thing and decrypt the stored value
        String decrypted = decryptString(cipherText, scheme);
        return decrypted.equals(plainText);
    }


    private static StringCipher getStringCipher(String scheme) throws UnknownSchemeException {
        StringCipher delegate = (StringCipher)defaultCipher.ciphers.get(scheme);
        if (null == delegate) {
            throw new UnknownSchemeException("Can't encrypt value using unsupported scheme [" + scheme + "]");
        }
        return delegate;
    }

}
