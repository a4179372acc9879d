package privizo;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The module's end of a socat pseudo-terminal pair; the other end, PORT, is the program's serial port.
 * The pair is made before the serial library first lists the ports, as it registers them only then.
 */
class Module {
    /**
     * The pid in the name keeps test runs in separate JVMs from sharing links.
     */
    static final String PORT = "/tmp/privizo-test-" + ProcessHandle.current().pid();
    static final String END = PORT + "-module";
    static final InputStream in;
    static final OutputStream out;

    static {
        try {
            // raw,echo=0 so bytes pass through unchanged and nothing written is echoed back.
            Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + PORT, "pty,raw,echo=0,link=" + END)
                    .inheritIO().start();
            // Ends socat when the JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(socat::destroy));
            // socat creates the links asynchronously; wait up to about 5 s for both.
            for (int i = 0; i < 100 && !(Files.exists(Path.of(PORT)) && Files.exists(Path.of(END))); i++) Thread.sleep(50);
            in = new FileInputStream(END);
            out = new FileOutputStream(END);
        } catch (IOException | InterruptedException e) {
            throw new ExceptionInInitializerError(e);
        }
        // Limits the serial library to PORT alone, which the window test relies on when it checks
        // the first listed port.
        System.setProperty("gnu.io.rxtx.SerialPorts", PORT);
    }

    static void write(byte[] data) throws IOException {
        out.write(data);
        out.flush();
    }

    static void write(String line) throws IOException {
        write(line.getBytes());
    }

    /** Reads from the module's end until the bytes read end with expected, or 5 s pass. */
    static String readUntil(String expected) throws Exception {
        return new String(read(in, 0, expected));
    }

    /** Reads from stream until it has length bytes, or the text read ends with expected (when given), or 5 s pass. */
    static byte[] read(InputStream stream, int length, String expected) throws Exception {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        long end = System.currentTimeMillis() + 5000;
        // Returns whatever arrived by the deadline; callers check the content, so a timeout shows
        // up as a failed match.
        while (System.currentTimeMillis() < end && (expected == null ? data.size() < length : !data.toString().endsWith(expected))) {
            // One byte at a time, so reading stops right at expected or length and later bytes
            // stay in the stream.
            if (stream.available() > 0) data.write(stream.read());
            else Thread.sleep(10);
        }
        return data.toByteArray();
    }

    /** Waits until the debug area shows text. */
    static boolean debugShows(String text) throws InterruptedException {
        for (int i = 0; i < 500 && !MainWindow.debugArea.getText().contains(text); i++) Thread.sleep(10);
        return MainWindow.debugArea.getText().contains(text);
    }

    static ServerSocket server() throws IOException {
        // Port 0 picks a free port; a backlog of 1 on loopback is enough for one bridge.
        ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
        // accept gives up after 10 s instead of hanging the test.
        server.setSoTimeout(10000);
        return server;
    }

    static Socket accept(ServerSocket server) throws IOException {
        Socket socket = server.accept();
        socket.setSoTimeout(10000);
        return socket;
    }
}
