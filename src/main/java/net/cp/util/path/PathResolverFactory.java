/*
 * Holds one process-wide PathResolver that returns paths unchanged until setResolver installs
 * another for all later callers.
 */
package net.cp.util.path;

public class PathResolverFactory {
	private static PathResolver resolver = new PathResolver() {
		public String getRealPath(String path) { 
			return path;
		}
	};
	
	public static synchronized void setResolver(PathResolver resolver) {
		PathResolverFactory.resolver = resolver;
	}
	
    public static PathResolver getResolver() {
    	return PathResolverFactory.resolver;
    }    
}
