/*
 * Turns a configured path into the path the program actually opens.
 */
package net.cp.util.path;

public interface PathResolver {
	public String getRealPath(String path);
}
