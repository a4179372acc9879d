package privizo;

import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;

import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

class ProcessDataTest {

    @Test
    void serverHangingUpEndsTheBridge() throws Exception {
        try (ServerSocket server = Module.server()) {
            ProcessData data = new ProcessData(new SerialProtocol(Module.PORT, 115200, true),
                    new JTextField("127.0.0.1:" + server.getLocalPort()), new JTextField());
            Thread bridge = new Thread(data);
            bridge.start();
            Module.accept(server).close();
            assertTrue(Module.readUntil("\r\nCONNECTED\r\n").endsWith("\r\nCONNECTED\r\n"));
            bridge.join(5000);
            assertFalse(bridge.isAlive());
            data.Close();
        }
    }
}
