package net.cp.util.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.FileNotFoundException;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;

import net.cp.util.config.ConfigMgr;
import net.cp.util.config.ConfigXPath;
import net.cp.util.config.SystemConfigMgr;
import net.cp.util.log.Log;

/** 
 * <P>This class is in charge of displaying a splash window, used to display information
 * during start up of a piece of software.  This class is often invoked shortly after the
 * start of Java.
 *
 * <P>Configuration file:  splash-conf.xml.
 *
 */
public class SplashWindow extends JFrame
{
    private static final Log  log = Log.getInstance(SplashWindow.class);
    
    private static final String CONFIG_NAME = "splash";
    private static final String ICON_ATTR = "@icon";
    private static final String IMAGE_ATTR = "@image";
    private static final String DISPLAY_ATTR = "@displayUntilClicked";



    private boolean                  displayUntilClicked   = false;
    private boolean                  isMoving     = false;
    private SplashPanel              splashPanel   = null;

    private int updateCount = 0;
    
    
    /**
     * Creates a new SplashWindow object with no directory in which to find
     * resources.
     * <P>
     * @param title the title to be used for the window.
     */ 
    public SplashWindow(String title)
    {
	this(title, "");
    }
    

    /**
     * Creates a new SplashWindow object.
     * <P>
     * @param title the title to be used for the window.
     * @param basePath the path in which to find resources.
     */ 
    public SplashWindow(String title, String basePath)
    {
	// Swing accepts this only before the frame becomes displayable, so it stays ahead of any show.
	setUndecorated(true);
        setTitle(title);

	// On any configuration failure splashPanel stays null and a plain label is shown instead;
	// later calls skip the panel.
	if (!initConfig(basePath))
	{
	    JLabel text = new JLabel("Starting " + title, JLabel.CENTER);

	    text.setForeground(Color.black);
	    text.setBackground(Color.white);
	    
	    getContentPane().add(text);
	    pack();
	}

	// Centering reads the current size, so it must run after initConfig has sized the frame.
	displayCentered();
	addMouseHandlers();
    }



    private boolean initConfig(String basePath)
    {
	ConfigMgr  configMgr = SystemConfigMgr.getInstance();
	
        try
        {
	    
            // read in configuration
            ConfigXPath configPath = configMgr.getConfig(CONFIG_NAME);
            
            //
            // set icon for splash and window
            //
            String iconFileName = basePath + configPath.getTextValue(ICON_ATTR);
            
            setIconImage(new ImageIcon(iconFileName).getImage());
            // Only the text true, in any case, turns this on; anything else lets the window close
            // on its own timer.
            displayUntilClicked = Boolean.valueOf(configPath.getTextValueNoException(DISPLAY_ATTR)).booleanValue();
            
            //
            // initialize the various splash settings
	    //
            InfoSettings     infoSettings = new InfoSettings(configPath);
            ProgressSettings progressSettings = new ProgressSettings(configPath);
	    VersionSettings versionSettings = new VersionSettings(configPath);
	    
            String imageFileName = basePath + configPath.getTextValue(IMAGE_ATTR);
            splashPanel = new SplashPanel(getTitle(),
					  imageFileName,
					  infoSettings,
					  progressSettings,
					  versionSettings);
	    
	    setSize(splashPanel.getWidth(), splashPanel.getHeight());

            getContentPane().add(splashPanel);
	    return true;
        }
        catch (Exception e)
        {
            // Any failure, including a malformed number in the version settings, ends here and
            // selects the fallback label.
            if (log.logError())
                log.error("Problem reading in the splash screen configuration, ensure splash-conf.xml is valid.");
        }

	return false;
    }



    private void displayCentered()
    {
	Toolkit    toolkit = Toolkit.getDefaultToolkit();
	Dimension  mode = toolkit.getScreenSize();
	// The cast applies to the difference, then integer division truncates. Example: a 1280x1024
	// screen and a 400x300 window give (440, 362). A window larger than the screen gets a negative
	// offset.
	int        offsetX = (int)(mode.getWidth() - getWidth()) / 2;
	int        offsetY = (int)(mode.getHeight() - getHeight()) / 2;

	setLocation(offsetX, offsetY);
    }


    
    private void addMouseHandlers()
    {
        addMouseListener(new MouseAdapter()
            {
                public void mouseClicked(MouseEvent event)
                {
                    SplashWindow  splashWindow = (SplashWindow)event.getSource();
		    
                    // The window is hidden before notify so the loop in destroyWindow sees
                    // isVisible false and exits.
                    splashWindow.hide();
		    
		    // wake up the thread in destroyWindow
                    synchronized (splashWindow)
		    {
			splashWindow.notify(); 
		    }
                }


		public void mouseReleased(MouseEvent event)
		{
		    isMoving = false;
		}
            });


        addMouseMotionListener(new MouseMotionAdapter()
            {
                private Point  start = null;
		

                public void mouseDragged(MouseEvent event)
                {
		    if (!isMoving)
		    {
			// The press point is captured once per drag, in window coordinates. Each later event
			// moves the window by the pointer's offset from that point, so the grabbed spot stays
			// under the pointer. Example: start (10,10), window at (100,100), pointer at (15,12)
			// moves the window to (105,102).
			start = event.getPoint();
			isMoving = true;
		    }

                    SplashWindow  splashWindow = (SplashWindow)event.getSource();
		    Point         pos = splashWindow.getLocation();
		    pos.translate(event.getX(), event.getY());
		    pos.translate((int)-start.getX(), (int)-start.getY());
                    splashWindow.setLocation(pos);
                }
            });
    }

    

    /** 
     * Causes the window to disappear, normally after the application has been
     * initialized.  If the user has turned on "display until clicked" then
     * we will block until the user clicks the mouse, at which point we
     * will close and dispose the window before returning.   Otherwise we
     * fork off a thread that waits five seconds and then closes and disposes
     * the window.
     * <P>
     */
    public void destroyWindow()
    {
	if (splashPanel != null)
	    splashPanel.showDone();

	// if we aren't supposed to display until clicked, then we
	// will close and dispose the window in a new thread
        if (!displayUntilClicked)
	{
	    // The caller returns at once, and the window closes after about five seconds. It closes
	    // earlier if this thread is interrupted, since that exception is ignored.
	    Thread  thread = new Thread(new Runnable()
		{
		    public void run()
		    {
			try
			{ Thread.sleep(5000); }
			catch (java.lang.InterruptedException e) {}

		    	hide();
			dispose();
		    }
		});
	    
	    thread.start();
	}
	else
        {
	    // Blocks until a click hides the window. The loop rechecks isVisible because wait can also
	    // return on an interrupt or spuriously; it checks under the monitor that the click's notify
	    // takes, so a click between the check and the wait is not missed. This must not be called
	    // on the event dispatch thread, since the click that ends the wait is handled there.
	    synchronized (this)
	    {
		while (isVisible())
		{
		    try { wait(); }
		    catch (java.lang.InterruptedException e) {}
		}
	    }
	    dispose();
	    
	    return;
        }
    }

     
    /**
     * Gets the sum of the progress increases passed to setInfo.
     *
     * @return the progress update count
     */
    public int getProgress()
    {
	return updateCount;
    }

    
    /**
     * Test program execution.
     *
     * @param args the configuration location is expected as the first argument
     */
    public static void main(String[] args)
    {

	try
	{ SystemConfigMgr.getInstance().initialize(CONFIG_NAME, args[0], null); }
	catch (FileNotFoundException  e)
	{
	    e.printStackTrace();
	}

	SplashWindow splashWindow = new SplashWindow("Presentation Server");

	splashWindow.show();
	
	// simulate start up progress
	for (int i = 0; i < 500; i ++)
	{
	    try
	    {
		splashWindow.setInfo("Stage " + i +" is running now.", 1);

		Thread.sleep(10);
	    }
	    catch (java.lang.InterruptedException e)
	    {
	    }
	}

	splashWindow.destroyWindow();
	System.exit(0);
    }


    /**
     * Updates the info message and the progress bar.  The progress
     * increase can be a negative number, as long as the progress
     * bar goes from 0 to 100 as the current status is changed.
     *
     * @param msg the new text for the status to display
     * @param value the increase in the progress bar
     */
    public void setInfo(String msg, int value)
    {
	// The sum is kept even without a panel, so getProgress also works in the fallback mode;
	// negative steps lower it.
	updateCount += value;
	if (splashPanel != null)
	    splashPanel.setInfo(msg, value);
    }


    /**
     * Sets the information shown on the splash window -- this method
     * is null safe, so you can call a service and not have to worry if
     * its splash window instance is null.
     *
     * @param msg the new text for the status to display
     * @param win the splash window instance
     */
    public static void setInfo(String msg, SplashWindow win)
    {
	if (win != null)
	    win.setInfo(msg, 1);
    }



    /**
     * Destroys the splash window -- this method
     * is null safe, so you can call a service and not have to worry if
     * its splash window instance is null.
     *
     * @param win the splash window instance
     */
    public static void destroyWindow(SplashWindow win)
    {
	if (win != null)
	    win.destroyWindow();
    }
}
