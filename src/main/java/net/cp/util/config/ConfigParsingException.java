package net.cp.util.config;

/**
 * Raised when new configuration text is not well-formed XML.
 */
public class ConfigParsingException extends ConfigException
{
    public ConfigParsingException(Throwable cause)
    {
        super(cause);
    }
}
