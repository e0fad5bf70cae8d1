/*
 * Turns a version string from a package manifest into a dotted release number and prints it to
 * standard error with the manifest's vendor and title. getRepositoryVersion sends a string that
 * starts with the $URL: keyword to getSVNVersion, which reads the tag or branch name out of the
 * URL. Any other string goes to getCVSVersion, which matches the whole string. Both read
 * underscore-separated numbers after a hyphen, join them with dots and leave out some parts equal
 * to 0.
 */
package net.cp.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract
class
VersionHelper
{
    /**
     * Needs a hyphen followed by three numbers of one to three digits joined by underscores, with
     * an optional fourth number, and any text may follow; "$Name: app-1_2_3_4 $" gives groups 1,
     * 2, 3 and 4.
     */
    private static final String VERSION_PATTERN     = ".+-([0-9]{1,3})_([0-9]{1,3})_([0-9]{1,3})(?:_([0-9]{1,3}))?.*";
    /**
     * Only the first two numbers are required here, so a branch named "app-2_1" matches where the
     * tag pattern would not.
     */
    private static final String BRANCH_PATTERN      = ".+-([0-9]{1,3})_([0-9]{1,3})(?:_([0-9]{1,3}))?(?:_([0-9]{1,3}))?.*";
    private static final Pattern pattern            = Pattern.compile( VERSION_PATTERN  );
    private static final Pattern branch_pattern     = Pattern.compile( BRANCH_PATTERN   );  
    private static final String  SVN_PREFIX         = "$URL:";
    
    //The version reported when the manifest holds the $URL of the trunk rather than a tag.
    private static final String  SVN_TRUNK_VERSION  = "9.9.999";
    private static final String  SVN_BRANCH_VERSION_SUFFIX = ".999";
    
    public static void version(Class mainClass)
    {
        String version = null;

        // Null when the manifest has no implementation version; an unexpanded CVS keyword also
        // yields null.
        version = getRepositoryVersion( mainClass.getPackage().getImplementationVersion() );

        if ( version == null )
        {
            version = "Development Version (not for release)";
        }
        else
        {
            version = "Version " + version;
        }
        
        // A missing vendor or title prints as "null" in the line below.
        String vendor = mainClass.getPackage().getImplementationVendor();
        String title  = mainClass.getPackage().getImplementationTitle();

        System.err.println( vendor + " " + title + ":  " + version );
        System.err.println( "Copyright (c) 2004 - 2011 Example Vendor Ltd. All Rights Reserved." );
    }

    public static String getRepositoryVersion( String version )
    {
        if ( version == null )
            return null;
        
        if ( version.startsWith( SVN_PREFIX ))
            return getSVNVersion( version );
        
        return getCVSVersion( version );
    }

    public static String getCVSVersion( String version )
    {
        if ( version != null )
        {
            Matcher matcher = null;

            // Only the Matcher is created under the lock; the matching itself runs on this call's
            // own Matcher.
            synchronized ( pattern ) 
            {
                matcher = pattern.matcher( version );
            }

            if ( matcher.matches() ) 
            {
                String v = matcher.group(1) + "." + matcher.group(2) + "." + matcher.group(3);
        
                if ( matcher.groupCount() == 4 )
                {
                    String group = matcher.group(4);
                    if ( group != null && !group.equals("0") )
                        v += "." + group;
                }
                version = v;
            } 
            else if ( version.startsWith( "$Name" ) && version.endsWith("$") )
            {
                // An unexpanded keyword such as "$Name:  $" carries no tag, so no version is
                // reported; any other unmatched string is returned as given.
                version = null;
            }
        }
    
        return version;
    }
    
    public static String getSVNVersion( String svnUrl )
    {
        String version = null;
        boolean bIsBranch = false;
        String group = null;
                
        if ( svnUrl == null )
            return null;
        
        // Checked before tags and branches, so any URL containing /trunk/ reports the fixed trunk
        // version.
        if ( svnUrl.indexOf( "/trunk/" ) >= 0 )
        {
            return SVN_TRUNK_VERSION;
        }
        
        int index;
        int tagIndex = svnUrl.indexOf( "/tags/" );
        if ( tagIndex == -1 )
        {
            int branchIndex = svnUrl.indexOf( "/branches" );
            if ( branchIndex == -1 )
                return null;
                
            // Skips the ten characters of "/branches/", so the name starts just after the slash.
            branchIndex += 10;
            index = branchIndex;
            bIsBranch = true;
        }
        else
        {
            tagIndex += 6;
            index     = tagIndex;
        }

        version = svnUrl.substring( index );

        // The name ends at the next slash, or with the URL: ".../tags/app-1_2_3/src" gives "app-1_2_3".
        int sep = version.indexOf( "/"  );
        String v = sep < 0 ? version : version.substring( 0, sep );

        // When no name follows the marker, the remainder of the URL is returned unmatched.
        if ( v != null && v.length() > 0 )
        {
            Matcher matcher = null;

            if ( bIsBranch )
                synchronized ( branch_pattern ) 
                {
                    matcher = branch_pattern.matcher( v );
                }
            else
                synchronized ( pattern ) 
                {
                    matcher = pattern.matcher( v );
                }

            if ( !matcher.matches() ) 
                return null;
            
            // Only the first two numbers are always kept, and the third and fourth are each
            // dropped when 0. Tag "app-1_0_0" gives "1.0" here, where getCVSVersion would give
            // "1.0.0".
            v = matcher.group(1) + "." + matcher.group( 2 );

            if ( matcher.groupCount() >= 3 )
            {
                group = matcher.group( 3 );
                if ( group != null && !group.equals("0") )
                    v += "." + group;
            }

            if ( matcher.groupCount() == 4 )
            {
                group = matcher.group( 4 );
                if ( group != null && !group.equals("0") )
                    v += "." + group;
            }

            // Branch "app-2_1" gives "2.1.999".
            if ( bIsBranch )
                v += SVN_BRANCH_VERSION_SUFFIX;
            version = v;
        }

        return version;
    }
}
