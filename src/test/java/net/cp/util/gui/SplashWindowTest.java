/*
 * Shows a SplashWindow twice: first with no configuration loaded, then after loading a base file
 * that includes a splash configuration whose image paths point at a copy in a temporary folder. It
 * checks visibility and size, and that setInfo adds its second argument to the progress. Finally
 * it checks that destroyWindow hides the window within ten seconds.
 */
package net.cp.util.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import net.cp.util.config.ConfigMgrTest;
import net.cp.util.config.SystemConfigMgr;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Needs a display: run under xvfb-run where there is none. */
public class SplashWindowTest
{
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void fallbackWindowThenConfiguredWindow() throws Exception
    {
        // No configuration loaded yet: the fallback window shows its label
        SplashWindow fallback = new SplashWindow("Test");
        fallback.show();
        assertTrue(fallback.isVisible());
        assertTrue(fallback.getWidth() > 1 && fallback.getHeight() > 1);
        fallback.setInfo("step", 2);
        // A single setInfo with 2 gives a progress of 2, so the second argument is added rather
        // than counting calls.
        assertEquals(2, fallback.getProgress());
        fallback.dispose();

        Files.copy(new File("conf/splash.png").toPath(), new File(dir.getRoot(), "image.png").toPath());
        // The project's splash configuration is reused with both image paths rewritten to
        // image.png, the copy placed in the temporary folder.
        String splash = new String(Files.readAllBytes(new File("conf/splash.xml").toPath()), "UTF-8")
            .replace("conf/splash-icon.png", "image.png").replace("conf/splash.png", "image.png");
        File splashFile = ConfigMgrTest.write(dir.newFile("splash.xml"), splash);
        File base = ConfigMgrTest.write(dir.newFile("base.xml"),
            "<ps-conf><include name=\"splash\" path=\"" + splashFile.getAbsolutePath() + "\"/></ps-conf>");
        SystemConfigMgr.getInstance().initialize("base", base.getAbsolutePath(), null);

        SplashWindow window = new SplashWindow("Test", dir.getRoot().getAbsolutePath() + "/");
        window.show();
        for (int i = 0; i < 3; i++)
            window.setInfo("Stage " + i, 1);
        // Three calls adding 1 each give 3.
        assertEquals(3, window.getProgress());
        assertTrue(window.isVisible());
        // The configured window is expected to be 480 by 280, unlike the fallback, which only has
        // to be larger than 1 by 1.
        assertEquals(480, window.getWidth());
        assertEquals(280, window.getHeight());

        window.destroyWindow();
        // destroyWindow may hide the window later rather than at once, so the test polls every 100
        // ms for up to 10 seconds.
        long end = System.currentTimeMillis() + 10000;
        while (window.isVisible() && System.currentTimeMillis() < end)
            Thread.sleep(100);
        assertFalse(window.isVisible());
    }
}
