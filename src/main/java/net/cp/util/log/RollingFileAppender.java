/*
 * A log4j rolling file appender that passes every file name through the current PathResolver
 * before log4j opens it.
 */
package net.cp.util.log;

import java.io.IOException;

import net.cp.util.path.PathResolverFactory;

import org.apache.log4j.Layout;

public class RollingFileAppender extends org.apache.log4j.RollingFileAppender {

	public RollingFileAppender() {
	}

	public RollingFileAppender(Layout layout, String fileName)
			throws IOException {
		super(layout, fileName);
	}

	public RollingFileAppender(Layout layout, String fileName, boolean append)
			throws IOException {
		super(layout, fileName, append);
	}	
	
	public void setFile(String fileName) {
		// The resolver is fetched on each call, so one installed later affects later setFile
		// calls.
		super.setFile(PathResolverFactory.getResolver().getRealPath(fileName));
	}
	
	public void setFile(String fileName, boolean append, boolean bufferedIO,
			int bufferSize) throws IOException {
		super.setFile(PathResolverFactory.getResolver().getRealPath(fileName), append,
				bufferedIO, bufferSize);
	}

}
