/*
 * Reads the common splash settings from the "info" child of the given configuration node.
 */
package net.cp.util.gui;

import net.cp.util.config.ConfigXPath;
import net.cp.util.config.ConfigXPathException;

class InfoSettings extends SplashSettings
	{
	private static final String INFO_PATH = "info";
	
	InfoSettings(ConfigXPath path) throws ConfigXPathException, NumberFormatException
		{
		super(path = path.getConfigXPath(INFO_PATH));
		}
	}
