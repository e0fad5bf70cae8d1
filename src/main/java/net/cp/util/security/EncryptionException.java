/*
 * Checked exception at the root of the security package's errors. Each constructor hands its
 * message, its cause or both to Exception.
 */
package net.cp.util.security;

/**
 * Base checked exception of the net.cp.util.security package.
 */
public class EncryptionException extends Exception
{
    public EncryptionException(String message)
    {
        super(message);
    }

    public EncryptionException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public EncryptionException(Throwable cause)
    {
        super(cause);
    }
}
