/*
 * Thrown by ConfigXPath when a lookup finds nothing; the constructors pass the message and cause
 * to ConfigException.
 */
package net.cp.util.config;

public class ConfigXPathException extends ConfigException
{
    public ConfigXPathException(String message)
    {
        super(message);
    }

    public ConfigXPathException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public ConfigXPathException(Throwable cause)
    {
        super(cause);
    }
}
