/*
 * Builds a splash screen as a layered pane sized by a bordered image, with a version label, an
 * info label and a progress bar placed over it from their settings objects. setInfo shows a
 * message and advances the bar by a step, and showDone fills the bar and reports the seconds since
 * construction. The version label pulses between two colors on a 10 ms timer, which its ancestor
 * listener starts and stops.
 */
package net.cp.util.gui;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JProgressBar;
import javax.swing.Timer;
import javax.swing.border.LineBorder;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

class SplashPanel extends JLayeredPane
	{
	private static final String STARTED_TEXT = " Started";
	
	private static class VersionLabel extends JLabel implements ActionListener
		{
		private Color start = null;
		private Color end = null;
		private double delay = 0;
		private Timer timer = null;
		
		VersionLabel(VersionSettings settings)
			{
			super(settings.version);
			start = settings.start;
			end = settings.end;
			delay = settings.delay;
			setBounds(settings.bounds);
			setFont(settings.font);
			
			// Equal start and end colors need no animation, so the timer stays null and the
			// listener below does nothing.
			if(settings.start.equals(settings.end))
				{
				setForeground(settings.start);
				}
			else
				{
				timer = new Timer(10, this);
				}
			
			
			addAncestorListener(new AncestorListener()
				{
				public void ancestorAdded(AncestorEvent event)
					{
					if(timer != null)
						{
						timer.start();
						}
					}
	
				public void ancestorRemoved(AncestorEvent event)
					{
					if(timer != null)
						{
						timer.stop();
						}
					}

				public void ancestorMoved(AncestorEvent event)
					{
					// Do nothing
					}
				
				});
			}
		
		protected void paintComponent(Graphics g)
			{
			Graphics2D g2d = (Graphics2D)g;
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			super.paintComponent(g2d);
			}
		
		public void actionPerformed(ActionEvent e)
			{
			// The color depends only on the current clock time, so each tick recomputes it rather
			// than stepping from the previous one.
			setForeground(getColor(System.currentTimeMillis(), start, end, delay));
			}
			
		private Color getColor(long time, Color start, Color end, double delay)
			{
			float[] rgb1 = start.getComponents(null);
			float[] rgb2 = end.getComponents(null);
			float[] rgb3 = new float[4];
		
			//convert time to radians
			double dTime = (time / delay) * Math.PI;
			
			// getComponents returns red, green, blue and alpha as floats from 0 to 1, so alpha is
			// interpolated too.
			for(int i = 0; i < rgb3.length; i ++)
				{
				rgb3[i] = getColor(dTime, rgb1[i], rgb2[i]);
				}
			
			return new Color(rgb3[0], rgb3[1], rgb3[2], rgb3[3]);
			}
			
		private float getColor(double dTime, float c1, float c2)
			{
			float scale = Math.abs(c1 - c2);
			float offset = Math.min(c1, c2);
			
			// Since cos(t + PI/2) equals -sin(t), both branches give c1 when sin is -1 and c2 when
			// sin is 1, which keeps the channels in step. For example, c1 0.8 and c2 0.2 with sin
			// at 1 give pos 0 and a value of 0.2.
			if(c1 <= c2)
				{
				float pos = (float)((Math.sin(dTime) + 1) / 2);
				return (pos * scale) + offset;
				}
			else
				{
				
				float pos = (float)((Math.cos(dTime + (Math.PI / 2)) + 1) / 2);
				return (pos * scale) + offset;
				}
			}
		}
	
	private static class InfoLabel extends JLabel
		{
		private Paint paint = null;
		
		InfoLabel(InfoSettings settings)
			{
			setBounds(settings.bounds);
			setFont(settings.font);
			
			if(settings.start.equals(settings.end))
				{
				paint = settings.start;
				}
			else
				{
				// Bounds are set first, so getWidth returns the configured width and the gradient
				// spans the whole label.
				paint = new GradientPaint(0, 0, settings.start, getWidth(), 0, settings.end);
				}
			
			setForeground(Color.WHITE);
			}
		
		protected void paintComponent(Graphics g)
			{
			Graphics2D g2d = (Graphics2D)g;
			
			g2d.setPaint(paint);
			// Only the text is drawn, using paint rather than the foreground color, with its
			// baseline one pixel above the bottom edge.
			g2d.drawString(getText(), 0, getHeight() - 1);
			}
		}
	
	private JLabel infoLabel = null;
	private JProgressBar progressBar = null;
	private JLabel versionLabel = null;
	private String title = null;
	private double timeCreated = System.currentTimeMillis();
		
	SplashPanel(String title,
			String imageFileName,
			InfoSettings infoSettings,
			ProgressSettings progressSettings,
			VersionSettings versionSettings)
		{
		this.title = title;
		
		ImageIcon icon = new ImageIcon(imageFileName);
		
		
		//image label
		JLabel imageLabel = new JLabel(icon);
		imageLabel.setBorder(new LineBorder(Color.BLACK, 1));
		imageLabel.setBounds(0, 0, icon.getIconWidth(), icon.getIconHeight());
		setSize(icon.getIconWidth(), icon.getIconHeight());
				
		versionLabel = new VersionLabel(versionSettings);
		
		infoLabel = new InfoLabel(infoSettings);
		
		//progress
		progressBar = new JProgressBar(0, progressSettings.max);
		progressBar.setBorderPainted(false);
		progressBar.setUI(new SplashProgressBarUI(progressSettings.start,
			progressSettings.end,
			progressSettings.background));
		
		progressBar.setBounds(progressSettings.bounds);
		
		// Higher layer numbers paint on top, so the image stays behind the labels and the bar.
		add(imageLabel, new Integer(0));
		add(versionLabel, new Integer(1));
		add(infoLabel, new Integer(2));
		add(progressBar, new Integer(3));
		}

	void setInfo(String info, int value)
		{
		infoLabel.setText(info);
		// value is a step added to the current position, and the bar's model keeps the result
		// between 0 and the maximum.
		progressBar.setValue(progressBar.getValue() + value);
		}
	
	void showDone()
		{
		double timeDone = System.currentTimeMillis();

		//time in seconds
		double timeSecs = ((timeDone - timeCreated) / 1000);
		
		infoLabel.setText(title + STARTED_TEXT + " (" + timeSecs + " s)");
		progressBar.setValue(progressBar.getMaximum());
		}
	}
