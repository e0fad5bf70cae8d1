/*
 * Checks how VersionHelper turns version-control keywords into dotted versions: CVS tag names, and
 * SVN URLs for trunk, tags and branches.
 */
package net.cp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class VersionHelperTest
{
    @Test
    public void cvsTagsBecomeDottedVersions()
    {
        assertEquals("2.1.3.4", VersionHelper.getCVSVersion("rel-2_1_3_4"));
        // A trailing zero part is dropped: rel-2_1_3_0 gives 2.1.3, not 2.1.3.0.
        assertEquals("2.1.3", VersionHelper.getCVSVersion("rel-2_1_3_0"));
        // A keyword with no tag in it yields null rather than a version.
        assertNull(VersionHelper.getCVSVersion("$Name:  $"));
    }

    @Test
    public void svnUrlsGiveTrunkTagAndBranchVersions()
    {
        // Trunk maps to the fixed 9.9.999, and a branch such as app-2_1 gets 999 as its third
        // part.
        assertEquals("9.9.999", VersionHelper.getSVNVersion("$URL: svn://host/repo/trunk/src $"));
        assertEquals("1.2.3", VersionHelper.getSVNVersion("$URL: svn://host/repo/tags/app-1_2_3/src $"));
        assertEquals("2.1.999", VersionHelper.getSVNVersion("$URL: svn://host/repo/branches/app-2_1/src $"));
        // The $URL: wrapper is optional; a bare URL parses the same way.
        assertEquals("1.2.3", VersionHelper.getSVNVersion("svn://host/repo/tags/app-1_2_3"));
        assertEquals("1.2.3", VersionHelper.getRepositoryVersion("$URL: svn://host/repo/tags/app-1_2_3/src $"));
    }
}
