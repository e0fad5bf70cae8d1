package net.cp.util.security;

import net.cp.util.log.Log;

/**
 * A StringCipher which does no encryption, and simply returns strings as-is.
 */
public class PLAINStringCipher extends StringCipher {

    //static fields
    private static final Log log = Log.getInstance(PLAINStringCipher.class);


    protected PLAINStringCipher() {
    }


    /**
     * Constructs a new PLAINStringCipher. The supplied key is not used.
     */
    public PLAINStringCipher(StringCipherKey key) {
    }

    /**
     * @see net.cp.util.security.StringCipher#encryptString(java.lang.String)
     */
    @Override
    public String encryptString(String plainText) throws EncryptionException {
        return PLAIN_SCHEME + plainText;
    }

   /**
     * @see net.cp.util.security.StringCipher#decryptString(java.lang.String)
     */
    @Override
    public String decryptString(String cipherText) throws EncryptionException {
        return cipherText;
    }

}
