/*
 * A ConfigException subtype whose constructors pass the message and cause straight to
 * ConfigException.
 */
package net.cp.util.config;

public class UnknownConfigException extends ConfigException
{
    public UnknownConfigException(String message)
    {
        super(message);
    }

    public UnknownConfigException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public UnknownConfigException(Throwable cause)
    {
        super(cause);
    }
}
