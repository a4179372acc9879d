/*
 * Drives ProcessData directly, with no window: a SerialProtocol on the test port plus bare text
 * fields. start() clears the shared debug area and runs the bridge on its own thread, and every
 * test closes it afterwards. The tests check that a server hang-up ends the bridge thread, that
 * CONNECT lines from the module pick the server and can be retried after failures, and that module
 * lines set the ID field and change the serial speed.
 */
package privizo;

import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;

import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ProcessDataTest {
    JTextField serverField = new JTextField();
    JTextField idField = new JTextField();
    ProcessData data;

    Thread start(boolean started) throws CommException {
        // The debug area is static and shared, so clearing it keeps debugShows from matching text
        // left by an earlier test.
        MainWindow.debugArea.setText("");
        data = new ProcessData(new SerialProtocol(Module.PORT, 9600, started), serverField, idField);
        Thread bridge = new Thread(data);
        bridge.start();
        return bridge;
    }

    /**
     * Runs even when an assertion fails, so the serial port is released for the next test.
     */
    @AfterEach
    void close() {
        data.Close();
    }

    @Test
    void serverHangingUpEndsTheBridge() throws Exception {
        try (ServerSocket server = Module.server()) {
            serverField.setText("127.0.0.1:" + server.getLocalPort());
            Thread bridge = start(true);
            // Accepting and closing at once makes the bridge see end of stream right after
            // CONNECTED.
            Module.accept(server).close();
            assertTrue(Module.readUntil("\r\nCONNECTED\r\n").endsWith("\r\nCONNECTED\r\n"));
            bridge.join(5000);
            assertFalse(bridge.isAlive());
        }
    }

    @Test
    void moduleAsksForTheServerAndMayAskAgain() throws Exception {
        // The port of a server that is closed at once, so a later connect to it is refused.
        int deadPort;
        try (ServerSocket dead = Module.server()) {
            deadPort = dead.getLocalPort();
        }
        serverField.setText("127.0.0.1");
        start(true);
        try (ServerSocket server = Module.server()) {
            // A non-numeric port and then a refused one must both fail without ending the bridge,
            // since the third request still has to connect.
            Module.write("\r\nCONNECT : 127.0.0.1:x\r\n");
            Module.write("\r\nCONNECT : 127.0.0.1:" + deadPort + "\r\n");
            assertTrue(Module.debugShows("Can't connect to server."));
            Module.write("\r\nCONNECT : 127.0.0.1:" + server.getLocalPort() + "\r\n");
            Module.accept(server).close();
            assertTrue(Module.readUntil("\r\nCONNECTED\r\n").endsWith("\r\nCONNECTED\r\n"));
            assertEquals("127.0.0.1:" + server.getLocalPort(), serverField.getText());
        }
    }

    @Test
    void moduleLinesSetTheIdAndTheSpeed() throws Exception {
        // With started false, the test expects the bridge to report switching to 115200 first.
        start(false);
        assertTrue(Module.debugShows("Baudrate set to : 115200"));
        Module.write("\r\nID : 1234\r\n");
        for (int i = 0; i < 500 && !idField.getText().equals("1234"); i++) Thread.sleep(10);
        assertEquals("1234", idField.getText());
        Module.write(new byte[]{'A', 2, 0, 16});
        Module.write("MODULE-ID-0000017");
        for (int i = 0; i < 500 && !idField.getText().equals("MODULE-ID-0000017"); i++) Thread.sleep(10);
        assertEquals("MODULE-ID-0000017", idField.getText());

        // The first dotted line alone must not bring back 9600; the 100 ms pause gives it time to
        // show up if it wrongly did, and only the second line may do it.
        Module.write("\r\n....................\r\n");
        assertTrue(Module.debugShows("....................\r\n"));
        Thread.sleep(100);
        assertFalse(MainWindow.debugArea.getText().contains("Baudrate set to : 9600"));
        Module.write("\r\n....................\r\n");
        assertTrue(Module.debugShows("Baudrate set to : 9600"));
    }
}
