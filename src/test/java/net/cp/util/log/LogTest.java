/*
 * Checks that logging settings reached through an include in a base configuration file are applied
 * with relative file paths resolved under a temporary folder, and are applied again on refresh.
 * The test writes the logging and base files, installs a path resolver, loads the base
 * configuration and only then calls Log.initialize. It logs at two levels and reads both log
 * files, then rewrites the logging file and refreshes the "Logging" section.
 */
package net.cp.util.log;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import net.cp.util.config.ConfigMgrTest;
import net.cp.util.config.SystemConfigMgr;
import net.cp.util.path.PathResolver;
import net.cp.util.path.PathResolverFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LogTest
{
  @Rule
  public TemporaryFolder dir = new TemporaryFolder();

  /**
   * Template whose LEVEL placeholder each test replaces; both appenders write the "test" logger's
   * output to relative paths, and the root is OFF so only that logger hierarchy writes. With
   * pattern "%p %m%n" a notice call produces the line "NOTICE notice message".
   */
  static final String LOGGING = "<?xml version=\"1.0\"?>\n"
      + "<!DOCTYPE log4j:configuration SYSTEM \"log4j.dtd\">\n"
      + "<log4j:configuration xmlns:log4j=\"http://jakarta.apache.org/log4j/\">"
      + "<appender name=\"cp\" class=\"net.cp.util.log.RollingFileAppender\">"
      + "<param name=\"File\" value=\"target/log-test/cp.log\"/><param name=\"MaxFileSize\" value=\"1MB\"/>"
      + "<param name=\"MaxBackupIndex\" value=\"2\"/>"
      + "<layout class=\"org.apache.log4j.PatternLayout\"><param name=\"ConversionPattern\" value=\"%p %m%n\"/></layout></appender>"
      + "<appender name=\"roll\" class=\"org.apache.log4j.rolling.RollingFileAppender\">"
      + "<param name=\"File\" value=\"target/log-test/roll.log\"/>"
      + "<rollingPolicy class=\"org.apache.log4j.rolling.TimeBasedRollingPolicy\">"
      + "<param name=\"FileNamePattern\" value=\"target/log-test/roll.%d.log\"/></rollingPolicy>"
      + "<layout class=\"org.apache.log4j.PatternLayout\"><param name=\"ConversionPattern\" value=\"%p %m%n\"/></layout></appender>"
      + "<logger name=\"test\"><level value=\"LEVEL\" class=\"net.cp.util.log.LogLevel\"/>"
      + "<appender-ref ref=\"cp\"/><appender-ref ref=\"roll\"/></logger>"
      + "<root><level value=\"OFF\"/></root></log4j:configuration>";

  /**
   * Reads the whole file as UTF-8 so the log contents can be searched as text.
   */
  static String read(File file) throws Exception
  {
    return new String(Files.readAllBytes(file.toPath()), "UTF-8");
  }

  @Test
  public void initializeAppliesTheLoggingFileWithResolvedPathsAndReappliesItOnRefresh() throws Exception
  {
    final File root = dir.getRoot();
    File logging = ConfigMgrTest.write(dir.newFile("logging.xml"), LOGGING.replace("LEVEL", "NOTICE"));
    File base = ConfigMgrTest.write(dir.newFile("base.xml"),
        "<ps-conf><include name=\"Logging\" path=\"" + logging.getAbsolutePath() + "\"/></ps-conf>");
    PathResolverFactory.setResolver(new PathResolver()
    {
      public String getRealPath(String path)
      {
        return new File(path).isAbsolute() ? path : new File(root, path).getPath();
      }
    });
    // The base configuration, whose include names the section "Logging", is loaded before
    // Log.initialize is called.
    SystemConfigMgr.getInstance().initialize("base", base.getAbsolutePath(), null);
    Log.initialize();

    // "test.logger" has no settings of its own, so it takes its level and appenders from the
    // "test" logger.
    Log log = Log.getInstance("test.logger");
    // At NOTICE, notice output is enabled and information output is not.
    assertTrue(log.logNotice());
    assertFalse(log.logInformation());
    log.notice("notice message");
    log.information("info message");

    String cp = read(new File(root, "target/log-test/cp.log"));
    assertTrue(cp.contains("NOTICE notice message"));
    assertFalse(cp.contains("info message"));
    assertTrue(read(new File(root, "target/log-test/roll.log")).contains("NOTICE notice message"));

    // The same Log instance is checked after the refresh, so the new DEBUG level must reach
    // loggers already handed out.
    ConfigMgrTest.write(logging, LOGGING.replace("LEVEL", "DEBUG"));
    SystemConfigMgr.getInstance().refreshConfig("Logging");
    assertTrue(log.logDebug());
  }
}
