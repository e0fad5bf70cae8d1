/*
 * Reads the common splash settings from the "progress" child node, plus a background color and the
 * bar's maximum value.
 */
package net.cp.util.gui;

import java.awt.Color;

import net.cp.util.config.ConfigXPath;
import net.cp.util.config.ConfigXPathException;

class ProgressSettings extends SplashSettings
	{
	private static final String PROGRESS_PATH = "progress";
	private static final String BACKGROUND_COLOR_NAME = "background";
	private static final String PROGRESS_MAXIMUM_ATTR = "@maximum";
	
	Color background = null;
	int max = 0;
	
	ProgressSettings(ConfigXPath path) throws ConfigXPathException, NumberFormatException
		{
		// Reassigning path makes the reads below use the progress child node rather than the
		// parent.
		super(path = path.getConfigXPath(PROGRESS_PATH));
		background = getColor(path, BACKGROUND_COLOR_NAME);
		max = Integer.parseInt(path.getTextValue(PROGRESS_MAXIMUM_ATTR));
		}
	}
