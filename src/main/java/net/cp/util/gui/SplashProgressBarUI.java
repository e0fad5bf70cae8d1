/*
 * Paints a determinate progress bar in three parts: a background fill, a rounded outline shaded
 * darker on its top half and lighter on its bottom half, and a rounded fill that is either one
 * color or a left-to-right gradient.
 */
package net.cp.util.gui;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;
import javax.swing.JProgressBar;
import javax.swing.plaf.basic.BasicProgressBarUI;

public class SplashProgressBarUI extends BasicProgressBarUI
	{
	private static final Color BRIGHTER = new Color(255, 255, 255, 50);
	private static final Color DARKER = new Color(0, 0, 0, 50);
	
	private Color start = null;
	private Color end = null;
	private Color background = null;
	
	public SplashProgressBarUI(Color start, Color end, Color background)
		{
		this.start = start;
		this.end = end;
		this.background = background;
		}
	
	protected void paintDeterminate(Graphics g, JComponent c)
		{
		final JProgressBar bar = (JProgressBar)c;
		int width = bar.getWidth();
		int height = bar.getHeight();
		Graphics2D g2d = (Graphics2D)g;

		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
	
		g2d.setColor(background);
		g2d.fillRect(0, 0, width, height);
	
		//make room for the edge of the border
		width--;
		height--;
		g2d.setColor(DARKER);
		g2d.setClip(0, 0, width, height / 2);
		g2d.drawRoundRect(0, 0, width, height, height, height);
		g2d.setColor(BRIGHTER);
		g2d.setClip(0, height / 2, width, height);
		g2d.drawRoundRect(0, 0, width, height, height, height);
		g2d.setClip(0, 0, width, height);
		
		if(start.equals(end))
			{
			g2d.setColor(start);
			}
		else
			{
			g2d.setPaint(new GradientPaint(0, 0, start, width, 0, end));
			}
		// The fill keeps a 2-pixel inset on each side. For example, a width of 101 at 50% gives
		// 100 * 0.5 - 4 = 46 pixels.
		width = (int)(width * bar.getPercentComplete()) - 4;
		height -= 3;
			

		g2d.fillRoundRect(2, 2, width, height, height, height);
		}
	}
