package net.cp.util.security;

/**
 * Thrown when decryption is not supported by a given string cipher scheme
 */
public class DecryptNotSupportedException extends EncryptionException {

    /**
     * Construct a new DecryptNotSupportedException.
     *
     * @param message The exception message
     */
    public DecryptNotSupportedException(String message) {
        super(message);
    }


    /**
     * Construct a new DecryptNotSupportedException.
     *
     * @param message The exception message
     * @param cause The exception cause
     */
    public DecryptNotSupportedException(String message, Throwable cause) {
        super(message, cause);
    }


    /**
     * Construct a new DecryptNotSupportedException.
     *
     * @param cause The exception cause
     */
    public DecryptNotSupportedException(Throwable cause) {
        super(cause);
    }

}
