/*
 * Single eagerly created ConfigMgr instance, reachable only through getInstance.
 */
package net.cp.util.config;

public class SystemConfigMgr extends ConfigMgr
{

    private static final SystemConfigMgr mgr = new SystemConfigMgr();

    private SystemConfigMgr()
    {
    }

    public static SystemConfigMgr getInstance()
    {
        return mgr;
    }
}
