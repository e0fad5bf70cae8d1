/*
 * Marks encryption failures caused by an unusable key; each constructor only passes message or
 * cause on to EncryptionException.
 */
package net.cp.util.security;

public class BadKeyException extends EncryptionException
{

	public BadKeyException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public BadKeyException(Throwable cause)
	{
		super(cause);
	}

	public BadKeyException(String message)
	{
		super(message);
	}

}//eoc
