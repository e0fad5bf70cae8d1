package net.cp.util.security;

/**
 * Thrown when an unknown scheme is used
 */
public class UnknownSchemeException extends EncryptionException {

    /**
     * Construct a new UnknownSchemeException.
     *
     * @param message The exception message
     */
    public UnknownSchemeException(String message) {
        super(message);
    }


    /**
     * Construct a new UnknownSchemeException.
     *
     * @param message The exception message
     * @param cause The exception cause
     */
    public UnknownSchemeException(String message, Throwable cause) {
        super(message, cause);
    }


    /**
     * Construct a new UnknownSchemeException.
     *
     * @param cause The exception cause
     */
    public UnknownSchemeException(Throwable cause) {
        super(cause);
    }

}
