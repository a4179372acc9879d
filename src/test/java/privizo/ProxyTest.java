/*
 * Starts a microsocks SOCKS proxy with a username and password on a free loopback port before each
 * test, and points the shared Settings at it with connection type 1. Afterwards it goes back to
 * type 0 and stops the proxy. One test passes a frame through the proxy and checks that the server
 * sees end of stream once the proxy dies; the other expects a wrong password to be refused with
 * CommException.
 */
package privizo;

import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import java.net.Socket;

import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ProxyTest {
    Process microsocks;

    @BeforeEach
    void startProxy() throws Exception {
        // Binding to port 0 and closing again finds a free port for the proxy.
        int port;
        try (ServerSocket free = Module.server()) {
            port = free.getLocalPort();
        }
        microsocks = new ProcessBuilder("microsocks", "-i", "127.0.0.1", "-p", String.valueOf(port), "-u", "proxyuser", "-P", "proxypass")
                .inheritIO().start();
        // Retries up to 100 × 50 ms = 5 s until the proxy accepts connections; if it never does,
        // the loop just ends and the test fails later.
        for (int i = 0; i < 100; i++) {
            try (Socket probe = new Socket("127.0.0.1", port)) {
                break;
            } catch (java.io.IOException e) {
                Thread.sleep(50);
            }
        }
        Settings.setConnectionType(1);
        Settings.setProxySOCKSServername("127.0.0.1");
        Settings.setProxySOCKSPort(port);
        Settings.setProxySOCKSUsername("proxyuser");
        Settings.setProxySOCKSPassword("proxypass");
    }

    @AfterEach
    void stopProxy() {
        // Settings is shared static state, so this restores direct connections for the other test
        // classes.
        Settings.setConnectionType(0);
        microsocks.destroy();
    }

    @Test
    void moduleReachesTheServerThroughTheProxy() throws Exception {
        try (ServerSocket server = Module.server()) {
            ProcessData data = new ProcessData(new SerialProtocol(Module.PORT, 115200, true),
                    new JTextField("127.0.0.1:" + server.getLocalPort()), new JTextField());
            new Thread(data).start();
            try (Socket socket = Module.accept(server)) {
                assertTrue(Module.readUntil("\r\nCONNECTED\r\n").endsWith("\r\nCONNECTED\r\n"));
                Module.write(new byte[]{'B', 0, 0, 2, 0, 'h', 'i'});
                // All 7 bytes must arrive; the payload "hi" starts after the 5-byte header.
                assertEquals("hi", new String(Module.read(socket.getInputStream(), 7, null)).substring(5));
                // Killing the proxy cuts the relay, so the server's read must return -1.
                microsocks.destroy();
                microsocks.waitFor();
                assertEquals(-1, socket.getInputStream().read());
            } finally {
                data.Close();
            }
        }
    }

    @Test
    void wrongProxyPasswordIsRefused() throws Exception {
        // Only the password is wrong, so a refused login is what makes the constructor throw.
        Settings.setProxySOCKSPassword("wrong");
        try (ServerSocket server = Module.server()) {
            assertThrows(CommException.class, () -> new InternetProtocol("127.0.0.1", server.getLocalPort(), MainWindow.getLogger()));
        }
    }
}
