package net.cp.util.config;

/**
 * Called with the entry after each successful read of its file, while that entry's read lock is
 * held.
 */
public interface ConfigListener
{
  /**
   * Callback for requested refreshing of config file.
   */
  public
  void
  refreshConfig(ConfigFileEntry configFileEntry);
}
