/*
 * Opens a TCP connection to the server with a 5 s connect timeout, either directly or through a
 * SOCKS proxy when the settings' connection type is not 0, and turns any failure into a
 * CommException. After that, callers poll with available() and ReadResponse(), which use short
 * socket timeouts so they never block for long: a timeout counts as "no data", while end of stream
 * or an I/O error clears the connected flag that isConnected() reports. Write() sends and flushes
 * at once, and Close() clears the flag before closing the socket.
 */
package privizo;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * TCP connection to the server, directly or, with a connection type other than 0 in the settings,
 * through their SOCKS proxy.
 */
public class InternetProtocol {
    /**
     * Milliseconds, so 5000 means a connect attempt gives up after 5 s.
     */
    private static final int CONNECT_TIMEOUT = 5000;
    private Socket socket;
    private InputStream inputStream;
    private OutputStream outputStream;
    /**
     * Volatile, so a flag cleared by the reading thread or by Close() is seen at once by a thread
     * calling isConnected().
     */
    private volatile boolean connected = false;
    private Logger logger;

    InternetProtocol(String server, int port, Logger logger) throws CommException
    {
        this.logger = logger;
        try
        {
            // Authenticator.setDefault is JVM-wide, so these credentials answer every later
            // authentication request in the process, not only this socket's.
            if (Settings.getConnectionType() != 0)
            {
                // The SOCKS client asks the default Authenticator for the proxy's username and password
                Authenticator.setDefault(new Authenticator() {
                    @Override
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(Settings.getProxySOCKSUsername(), Settings.getProxySOCKSPassword().toCharArray());
                    }
                });
                socket = new Socket(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(Settings.getProxySOCKSServername(), Settings.getProxySOCKSPort())));
            }
            else socket = new Socket();
            // Through the proxy, a refused login also ends up here as an IOException, which
            // ProxyTest expects to surface as CommException.
            socket.connect(new InetSocketAddress(server, port), CONNECT_TIMEOUT);
            // Buffered because available() needs mark/reset, which the raw socket stream does not
            // support.
            inputStream = new BufferedInputStream(socket.getInputStream());
            outputStream = socket.getOutputStream();
            connected = true;
        }
        catch (IOException e)
        {
            // Closing here releases a socket that was created but never connected.
            Close();
            throw new CommException("Can't connect to "+server+":"+port+" : "+e);
        }
    }

    /**
     * Bytes ready to be read; finding none, it looks for the server's end of stream.
     */
    public int available()
    {
        try
        {
            // With nothing buffered, a 1 ms read tells "no data yet" (timeout, return 0) from a
            // server that hung up (-1, connected cleared); a byte that does arrive is put back by
            // reset(), so nothing is lost. The 1 ms timeout stays set until ReadResponse() sets
            // its own.
            if (inputStream.available() == 0)
            {
                socket.setSoTimeout(1);
                inputStream.mark(1);
                if (inputStream.read() < 0) connected = false;
                else inputStream.reset();
            }
            return inputStream.available();
        }
        catch (SocketTimeoutException e) { return 0; }
        catch (IOException e)
        {
            if (connected) logger.log(Level.WARNING, "Available Error : ", e);
            connected = false;
        }
        return 0;
    }

    /**
     * Waits up to wait ms for data and returns how many bytes landed in resp, at most resp.length.
     * It returns 0 on timeout, end of stream or error, and only the last two clear connected.
     */
    public int ReadResponse(byte[] resp, int wait)
    {
        try
        {
            // setSoTimeout(0) would mean wait forever and a negative value throws, so wait 0 or -5
            // becomes 1 ms.
            socket.setSoTimeout(Math.max(wait, 1));
            int readlength = inputStream.read(resp, 0, resp.length);
            if (readlength >= 0) return readlength;
            connected = false;
        }
        catch (SocketTimeoutException e) { return 0; }
        catch (IOException e)
        {
            if (connected) logger.log(Level.WARNING, "ReadResponse Error : ", e);
            connected = false;
        }
        return 0;
    }

    /**
     * A failed write throws but leaves connected unchanged; the next read is what notices a dead
     * link.
     */
    public void Write(byte[] message, int offset, int len) throws CommException
    {
        try
        {
            outputStream.write(message, offset, len);
            outputStream.flush();
        }
        catch (IOException e)
        {
            throw new CommException(e.toString());
        }
    }

    public boolean isConnected()
    {
        return connected;
    }

    public void Close()
    {
        // Cleared first, so reads that fail on the now-closed socket skip their warning log, which
        // checks connected.
        connected = false;
        try
        {
            socket.close();
        }
        catch (IOException e)
        {
            logger.log(Level.SEVERE, null, e);
        }
    }
}
