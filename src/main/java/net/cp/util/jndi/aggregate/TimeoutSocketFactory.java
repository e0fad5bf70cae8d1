/*
 * Produces sockets whose connect and reads share one timeout in milliseconds, which is 2000 unless
 * setTimeoutMillis changes it. The two host-and-port methods connect an unconnected socket with
 * that timeout, then set the read timeout and keep-alive. The two methods that also take a local
 * address and port build the socket directly and apply none of these. The timeout is static, so
 * every instance shares it.
 */
package net.cp.util.jndi.aggregate;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.SocketFactory;

import net.cp.util.log.Log;

/**
 * Implementation of SocketFactory which injects a timeout value into
 * socket constructors.  This only supports the simplest of the
 * socket constructor methods.
 */
public class TimeoutSocketFactory extends SocketFactory {
  private static final int DEFAULT_SOCKET_TIMEOUT = 2000;
  private static final SocketFactory factory
    = new TimeoutSocketFactory();
  /**
   * Read each time a socket is created, so a new value affects only sockets created after it is
   * set.
   */
  private static int timeout = DEFAULT_SOCKET_TIMEOUT;

  private static final Log log =
  	Log.getInstance(TimeoutSocketFactory.class);

  /**
   * Creates a socket connected and read with the configured timeout.
   */
  public Socket createSocket(String host, int port)
    throws IOException, UnknownHostException
  {
    if (log.logDebug()) {
      log.debug("Creating socket with timeout = " + timeout);
      log.debug("host = " + host);
    }
    Socket socket = new Socket();
    // If no connection is made within the timeout, a SocketTimeoutException is thrown; a timeout
    // of 0 waits with no limit.
    socket.connect(new InetSocketAddress(host, port), timeout);
    // Each blocking read then gives up after the same time, for example 2000 ms by default, by
    // throwing a SocketTimeoutException.
    socket.setSoTimeout(timeout);
    socket.setKeepAlive(true);
    return socket;
  }

  /**
   * Creates a socket connected and read with the configured timeout.
   */
  public Socket createSocket(InetAddress host, int port)
    throws IOException
  {
    if (log.logDebug()) {
      log.debug("Creating socket with timeout = " + timeout);
      log.debug("host = " + host);
    }
    Socket socket = new Socket();
    socket.connect(new InetSocketAddress(host, port), timeout);
    socket.setSoTimeout(timeout);
    socket.setKeepAlive(true);
    return socket;
  }

  public Socket createSocket(
                             String host,
                             int port,
                             InetAddress clientHost,
                             int clientPort)
    throws IOException, UnknownHostException
  {
    return new Socket(host, port, clientHost, clientPort);
  }

  public Socket createSocket(
                             InetAddress host,
                             int port,
                             InetAddress clientHost,
                             int clientPort)
    throws IOException
  {
    return new Socket(host, port, clientHost, clientPort);
  }

  public static SocketFactory getDefault() {
    return factory;
  }

  public static void setTimeoutMillis(int theTimeout) {
    if (log.logDebug())
      log.debug("Setting timeout to " + theTimeout);
    // No range check is made: 0 turns off both timeouts, and a negative value makes the later
    // connect call throw an IllegalArgumentException.
    timeout = theTimeout;
  }
}
