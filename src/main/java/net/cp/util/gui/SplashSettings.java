/*
 * Reads a splash element's bounds, start and end colors and font from a configuration node.
 * Subclasses pass in the child node for their own element and reuse getColor for further named
 * colors. Number parse errors propagate out of the constructor.
 */
package net.cp.util.gui;

import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.util.Iterator;

import net.cp.util.config.ConfigXPath;
import net.cp.util.config.ConfigXPathException;

class SplashSettings
	{
	private static final String BOUNDS_X_ATTR = "bounds/@x";
	private static final String BOUNDS_Y_ATTR = "bounds/@y";
	private static final String BOUNDS_W_ATTR = "bounds/@w";
	private static final String BOUNDS_H_ATTR = "bounds/@h";
	private static final String COLOR_PATH = "colors/color";
	private static final String COLOR_R_ATTR = "@r";
	private static final String COLOR_G_ATTR = "@g";
	private static final String COLOR_B_ATTR = "@b";
	private static final String COLOR_A_ATTR = "@a";
	private static final String START_COLOR_NAME = "start";
	private static final String END_COLOR_NAME = "end";
	private static final String FONT_ATTR = "@font";
	
	
	Rectangle bounds = null;
	Color start = null;
	Color end = null;
	Font font = null;
	
	protected SplashSettings(ConfigXPath path) throws ConfigXPathException, NumberFormatException
		{
		bounds = getBounds(path);
		start = getColor(path, START_COLOR_NAME);
		end = getColor(path, END_COLOR_NAME);
		font = getFont(path);
		}
	
	private Font getFont(ConfigXPath path) throws ConfigXPathException
		{
		
		// Font.decode reads a name such as "Arial-BOLD-14" and returns a default font when given
		// null.
		return Font.decode(path.getTextValueNoException(FONT_ATTR));   
		}
	
	/**
	 * Uses the first colors/color child whose text equals the requested name, and returns null
	 * when none matches, so start or end may be null.
	 */
	protected Color getColor(ConfigXPath path, String color) throws ConfigXPathException, NumberFormatException
		{
		Iterator i = path.getConfigXPaths(COLOR_PATH).iterator();
		
		while(i.hasNext())
			{
			ConfigXPath p = (ConfigXPath)i.next();
			if(p.getTextValue().equals(color))
				{
				// r, g and b must be from 0 to 255, or the Color constructor throws
				// IllegalArgumentException.
				int r = Integer.parseInt(p.getTextValue(COLOR_R_ATTR));
				int g = Integer.parseInt(p.getTextValue(COLOR_G_ATTR));
				int b = Integer.parseInt(p.getTextValue(COLOR_B_ATTR));
				
				
				String alpha = p.getTextValueNoException(COLOR_A_ATTR);
				
				// A null alpha yields a fully opaque color.
				if(alpha != null)
					{
					return new Color(r, g, b, Integer.parseInt(alpha));
					}
				else
					{
					return new Color(r, g, b);
					}
				
				}
			}
		
		//not found
		return null;
		}
	
	private Rectangle getBounds(ConfigXPath path) throws ConfigXPathException, NumberFormatException
		{
		int x = Integer.parseInt(path.getTextValue(BOUNDS_X_ATTR));
		int y = Integer.parseInt(path.getTextValue(BOUNDS_Y_ATTR));
		int w = Integer.parseInt(path.getTextValue(BOUNDS_W_ATTR));
		int h = Integer.parseInt(path.getTextValue(BOUNDS_H_ATTR));
		
		return new Rectangle(x, y, w, h);
		}

	}
