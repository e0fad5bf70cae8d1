/*
 * Checked exception at the root of the configuration package's errors. ConfigParsingException
 * extends it, and each constructor passes its message, its cause or both on to Exception.
 */
package net.cp.util.config;

/**
 * Base checked exception of the net.cp.util.config package.
 */
public class ConfigException extends Exception
{
    public ConfigException(String message)
    {
        super(message);
    }

    public ConfigException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public ConfigException(Throwable cause)
    {
        super(cause);
    }
}
