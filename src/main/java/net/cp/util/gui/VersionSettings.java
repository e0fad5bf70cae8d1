/*
 * Reads a delay and a version string from the "version" child of the splash configuration, with
 * the constructor passing on config or number-parsing failures.
 */
package net.cp.util.gui;

import net.cp.util.config.ConfigXPath;
import net.cp.util.config.ConfigXPathException;

/** 
 * <P>Version display settings read from the splash configuration.
 */
public class VersionSettings extends SplashSettings
{
    private static final String VERSION_PATH = "version";
    private static final String DELAY_ATTR = "@delay";
    private static final String STRING_ATTR = "@string";

    String version = "0.0";
    double delay = 0.0;



    VersionSettings(ConfigXPath configPath)
        throws ConfigXPathException, NumberFormatException
    {
        // Reassigning the parameter inside the super call makes both later reads come from the
        // version child rather than from the splash root.
        super(configPath = configPath.getConfigXPath(VERSION_PATH));
	
        delay = Double.parseDouble(configPath.getTextValue(DELAY_ATTR));
        version = configPath.getTextValue(STRING_ATTR);
    }
}
