/*
 * Exercises ConfigMgr end to end on XML files written to a temporary folder: a base file whose
 * include elements name further files, XPath reads, edits written back, whole-text updates,
 * listener calls and polling for changed files, and BeanSetter. Each test builds its own manager
 * from freshly written files, and the TemporaryFolder rule gives each test a new folder.
 */
package net.cp.util.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigMgrTest
{
  @Rule
  public TemporaryFolder dir = new TemporaryFolder();

  /**
   * Overwrites the file with the text as UTF-8 bytes and returns the same File. SplashWindowTest
   * also uses it to write its configuration.
   */
  public static File write(File file, String text) throws Exception
  {
    Files.write(file.toPath(), text.getBytes("UTF-8"));
    return file;
  }

  /** A base file including a second one, read through a new ConfigMgr. */
  ConfigMgr load() throws Exception
  {
    File extra = write(dir.newFile("extra.xml"), "<extra><port>8080</port></extra>");
    // The include sits inside a nested element, so includes are expected to be found below the
    // root and not only among its direct children.
    File base = write(dir.newFile("base.xml"),
        "<ps-conf><session path=\"/tmp/s\">sess</session>"
        + "<deep><include name=\"extra\" path=\"" + extra.getAbsolutePath() + "\"/></deep></ps-conf>");
    ConfigMgr mgr = new ConfigMgr();
    mgr.initialize("base", base.getAbsolutePath(), null);
    return mgr;
  }

  @Test
  public void readsBaseAndIncludedEntries() throws Exception
  {
    ConfigMgr mgr = load();
    assertEquals("sess", mgr.getConfig().getTextValue("/ps-conf/session"));
    // getPartialConfig roots a view at the matched element, so its attribute is read by name
    // without a path.
    assertEquals("/tmp/s", mgr.getPartialConfig("/ps-conf/session").getAttrValue("path"));
    // An included file is reached by its include name, and paths there are relative to that file's
    // root: "port", not "/extra/port".
    assertEquals("8080", mgr.getConfig("extra").getTextValue("port"));
    try
    {
      // An unknown name raises UnknownConfigException rather than returning null.
      mgr.getConfig("nothing");
      fail();
    }
    catch (UnknownConfigException expected)
    {
    }
  }

  @Test
  public void malformedIncludeIsUnknownAndTheRestLoads() throws Exception
  {
    File good = write(dir.newFile("good.xml"), "<good><port>8080</port></good>");
    File bad = write(dir.newFile("bad.xml"), "<b><unclosed></b>");
    // Three includes: one without a path, one valid and one pointing at malformed XML. The manager
    // is expected to skip the two bad ones and still load the good one.
    File base = write(dir.newFile("base.xml"), "<ps-conf><include name=\"nopath\"/>"
        + "<include name=\"good\" path=\"" + good.getAbsolutePath() + "\"/>"
        + "<include name=\"bad\" path=\"" + bad.getAbsolutePath() + "\"/></ps-conf>");
    ConfigMgr mgr = new ConfigMgr();
    mgr.initialize("base", base.getAbsolutePath(), null);
    assertEquals("8080", mgr.getConfig("good").getTextValue("port"));
    try
    {
      // The malformed file is not registered at all, so asking for it fails as an unknown name
      // rather than as a parse error.
      mgr.getConfig("bad");
      fail();
    }
    catch (UnknownConfigException expected)
    {
    }
  }

  @Test
  public void missingNodeAndUninitializedManagerAreErrors() throws Exception
  {
    try
    {
      // An initialized manager with an XPath that matches nothing throws ConfigXPathException.
      load().getConfig().getTextValue("/ps-conf/nothing");
      fail();
    }
    catch (ConfigXPathException expected)
    {
    }
    try
    {
      // A manager that was never initialized has no default configuration, so getConfig() reports
      // it as unknown.
      new ConfigMgr().getConfig();
      fail();
    }
    catch (UnknownConfigException expected)
    {
    }
  }

  @Test
  public void changesAreWrittenToTheFile() throws Exception
  {
    ConfigMgr mgr = load();
    // Both edits go through separate views yet both persist, so they change the in-memory tree
    // that the single write below saves.
    mgr.getPartialConfig("/ps-conf/session").setTextValue("changed");
    mgr.getPartialConfig("/ps-conf/session").setAttrValue("path", "/var/s");
    mgr.getConfigFile("base").write();

    // A second manager reads the file from disk again, showing that the changes reached the file
    // and not only memory.
    ConfigMgr reread = new ConfigMgr();
    reread.initialize("base", new File(dir.getRoot(), "base.xml").getAbsolutePath(), null);
    assertEquals("changed", reread.getConfig().getTextValue("/ps-conf/session"));
    assertEquals("/var/s", reread.getConfig().getAttrValue("/ps-conf/session", "path"));
  }

  @Test
  public void updateReplacesTheFileAndRefusesBadXml() throws Exception
  {
    ConfigFileEntry extra = load().getConfigFile("extra");
    // update is expected both to replace the parsed document and to rewrite extra.xml; the next
    // two lines check each.
    extra.update("<extra><port>9090</port></extra>");
    assertEquals("9090", new ConfigXPath(extra.getDocument()).getTextValue("/extra/port"));
    assertTrue(new String(Files.readAllBytes(new File(dir.getRoot(), "extra.xml").toPath()), "UTF-8").contains("9090"));
    try
    {
      // Truncated XML is refused with ConfigParsingException.
      extra.update("<extra><port>");
      fail();
    }
    catch (ConfigParsingException expected)
    {
    }
  }

  @Test
  public void listenersHearRefreshesAndThePollReloadsAChangedFile() throws Exception
  {
    ConfigMgr mgr = load();
    final List heard = Collections.synchronizedList(new ArrayList());
    ConfigListener listener = new ConfigListener()
    {
      public void refreshConfig(ConfigFileEntry entry)
      {
        heard.add(entry.getName());
      }
    };
    assertTrue(mgr.addListener("extra", listener));
    // heard is checked immediately afterwards with no waiting, so an explicit refresh must call
    // the listener before returning.
    mgr.refreshConfig("extra");
    assertEquals(Collections.singletonList("extra"), heard);

    File extra = new File(dir.getRoot(), "extra.xml");
    write(extra, "<extra><port>7070</port></extra>");
    // The modification time is set 5 seconds ahead, so the poll sees the file as changed even when
    // the rewrite falls within the file system's timestamp resolution of the last read.
    extra.setLastModified(System.currentTimeMillis() + 5000);
    // The loop waits up to 130 seconds for a second notification from the manager's periodic poll.
    // The new value 7070 then shows that the file was reloaded.
    long end = System.currentTimeMillis() + 130000;
    while (heard.size() < 2 && System.currentTimeMillis() < end)
      Thread.sleep(500);
    assertEquals("7070", mgr.getConfig("extra").getTextValue("port"));

    assertTrue(mgr.removeListener("extra", listener));
    // Once the listener is removed, a refresh no longer reaches it, so the count stays at 2.
    mgr.refreshConfig("extra");
    assertEquals(2, heard.size());
  }

  /**
   * Bean with String setters for BeanSetter to fill from attributes of the same names.
   */
  public static class Bean
  {
    String host;
    String port;

    public void setHost(String host)
    {
      this.host = host;
    }

    public void setPort(String port)
    {
      this.port = port;
    }
  }

  @Test
  public void beanSetterFillsStringSettersButNotIgnoredOnes() throws Exception
  {
    File file = write(dir.newFile("bean.xml"), "<bean host=\"db1\" port=\"3306\"/>");
    ConfigMgr mgr = new ConfigMgr();
    mgr.initialize("bean", file.getAbsolutePath(), null);
    Bean bean = new Bean();
    // "port" is passed as an ignored name, so only setHost is called: host becomes db1 and port
    // stays null.
    BeanSetter.setBeans(bean, mgr.getConfig(), Collections.singleton("port"));
    assertEquals("db1", bean.host);
    assertEquals(null, bean.port);
  }
}
