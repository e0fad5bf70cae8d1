package net.cp.util.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigMgrTest
{
  @Rule
  public TemporaryFolder dir = new TemporaryFolder();

  static File write(File file, String text) throws Exception
  {
    Files.write(file.toPath(), text.getBytes("UTF-8"));
    return file;
  }

  /** A base file including a second one, read through a new ConfigMgr. */
  ConfigMgr load() throws Exception
  {
    File extra = write(dir.newFile("extra.xml"), "<extra><port>8080</port></extra>");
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
    assertEquals("/tmp/s", mgr.getPartialConfig("/ps-conf/session").getAttrValue("path"));
    assertEquals("8080", mgr.getConfig("extra").getTextValue("port"));
    try
    {
      mgr.getConfig("nothing");
      fail();
    }
    catch (UnknownConfigException expected)
    {
    }
  }
}
