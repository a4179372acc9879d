/*
 * Runs the whole program end to end through main(), with a local server socket and the
 * pseudo-terminal module. It waits for the window, fills it in and clicks Connect on the event
 * thread. It then checks the CONNECTED notice to the module, a frame from module to server, bytes
 * from server to module, the CLOSED notice and a closed server link after Disconnect, and finally
 * that Connect saved the changed baud rate.
 */
package privizo;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Frame;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class MainWindowTest {

    @Test
    void connectBridgesModuleAndServerThenDisconnects() throws Exception {
        String port = Module.PORT;
        Settings.setComPort(port);
        Settings.setBaudrate("57600");
        Settings.Save();
        MainWindow.main(new String[0]);
        MainWindow window = null;
        // main() returns before the event thread builds the window, so this polls for up to 500 ×
        // 10 ms = 5 s.
        for (int i = 0; i < 500 && window == null; i++) {
            window = (MainWindow) Arrays.stream(Frame.getFrames()).filter(f -> f instanceof MainWindow && f.isShowing()).findFirst().orElse(null);
            Thread.sleep(10);
        }
        assertNotNull(window);
        MainWindow w = window;
        try (ServerSocket server = Module.server()) {
            // Swing components are touched only on the event thread; a failed assertion inside is
            // rethrown here and fails the test.
            SwingUtilities.invokeAndWait(() -> {
                // The first listed port must be the one Module registers for the serial library.
                assertEquals(port, w.portBox.getItemAt(0));
                assertEquals(port, w.portBox.getSelectedItem());
                assertEquals("57600", w.baudrateBox.getSelectedItem());
                // Changed from the saved 57600 so the final Load check can prove that Connect
                // saved the new value.
                w.baudrateBox.setSelectedItem("38400");
                w.serverField.setText("127.0.0.1:" + server.getLocalPort());
                w.connectButton.doClick();
            });
            try (Socket socket = Module.accept(server)) {
                assertTrue(Module.readUntil("\r\nCONNECTED\r\n").endsWith("\r\nCONNECTED\r\n"));

                // 5 bytes plus the 200 named in byte 3 makes 205, the same layout ProxyTest uses
                // with 2; the server must receive all 205 bytes unchanged.
                byte[] frame = new byte[205];
                Arrays.fill(frame, (byte) 'x');
                frame[0] = 'B';
                frame[3] = (byte) 200;
                Module.write(frame);
                InputStream fromModule = socket.getInputStream();
                assertArrayEquals(frame, Module.read(fromModule, frame.length, null));

                socket.getOutputStream().write("from server".getBytes());
                assertTrue(Module.readUntil("from server").endsWith("from server"));

                SwingUtilities.invokeAndWait(w.connectButton::doClick);
                assertTrue(Module.readUntil("\r\nCLOSED\r\n").endsWith("\r\nCLOSED\r\n"));
                // -1 shows the server end saw the connection closed by the disconnect.
                assertEquals(-1, fromModule.read());
            }
        } finally {
            window.dispose();
        }
        // Blanking the port in memory first proves that Load brings it back from the file.
        Settings.setComPort("");
        Settings.Load();
        assertEquals(port, Settings.getComPort());
        assertEquals("38400", Settings.getBaudrate());
    }
}
