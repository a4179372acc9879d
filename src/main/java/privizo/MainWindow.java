/*
 * Builds the Swing window that bridges a module's serial port to the server. The window has a port
 * list, a baud rate list, a "started" box, a server field, a read-only module ID field, a debug
 * area and one button that toggles between connecting and disconnecting. Connect saves the chosen
 * port and baud rate, opens a SerialProtocol and runs a ProcessData on its own thread with the
 * server and ID fields. Disconnect closes it. A non-null processData is what marks the window as
 * connected. The static debug area and its writers are shared with any code that wants to log.
 */
package privizo;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.GridLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * The program's window: it opens the module's serial port and bridges it to the server.
 */
public class MainWindow extends JFrame {
    private static final Logger logger = Logger.getLogger("privizo");
    /**
     * Static so WriteDebug and WriteData work without a window reference; the tests also read its
     * text directly.
     */
    static final JTextArea debugArea = new JTextArea(20, 60);
    JComboBox<String> portBox = new JComboBox<>();
    JComboBox<String> baudrateBox = new JComboBox<>(new String[]{"9600", "19200", "38400", "57600", "115200", "230400"});
    JCheckBox startedBox = new JCheckBox("Module already started");
    JTextField serverField = new JTextField();
    JTextField idField = new JTextField();
    JButton connectButton = new JButton("Connect");
    ProcessData processData;

    MainWindow()
    {
        super("Module PC Simulator");
        // The port list is filled before the saved port is selected, so the selection can match a
        // listed entry.
        SerialProtocol.listcommport(portBox);
        // Editable, so a port or baud rate that is not listed can be typed in; Connect reads the
        // editor text for that reason.
        portBox.setEditable(true);
        portBox.setSelectedItem(Settings.getComPort());
        baudrateBox.setEditable(true);
        baudrateBox.setSelectedItem(Settings.getBaudrate());
        idField.setEditable(false);
        debugArea.setEditable(false);

        JPanel fields = new JPanel(new GridLayout(0, 2, 4, 4));
        fields.add(new JLabel("Port"));
        fields.add(portBox);
        fields.add(new JLabel("Baud rate"));
        fields.add(baudrateBox);
        fields.add(new JLabel());
        fields.add(startedBox);
        fields.add(new JLabel("Server (host:port)"));
        fields.add(serverField);
        fields.add(new JLabel("Module ID"));
        fields.add(idField);
        fields.add(new JLabel());
        fields.add(connectButton);
        add(fields, BorderLayout.NORTH);
        add(new JScrollPane(debugArea), BorderLayout.CENTER);

        connectButton.addActionListener(e -> {
            if (processData == null) Connect();
            else Disconnect();
        });
        // Window listeners run before the default close operation, so windowClosing below closes
        // an open bridge before the program exits.
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                if (processData != null) Disconnect();
            }
        });
        pack();
        setLocationRelativeTo(null);
    }

    private void Connect()
    {
        // Reading the editor picks up typed text even if it was never committed as the selection.
        String port = portBox.getEditor().getItem().toString();
        String baudrate = baudrateBox.getEditor().getItem().toString();
        Settings.setComPort(port);
        Settings.setBaudrate(baudrate);
        // Saved before the port is opened, so the choice is kept even if opening fails.
        Settings.Save();
        try {
            // A typed baud rate such as "fast" throws NumberFormatException. It is caught below
            // with CommException and shown in a dialog, processData stays null and the button
            // still reads "Connect".
            SerialProtocol com = new SerialProtocol(port, Integer.parseInt(baudrate), startedBox.isSelected());
            processData = new ProcessData(com, serverField, idField);
            new Thread(processData).start();
            connectButton.setText("Disconnect");
        } catch (CommException | NumberFormatException ex) {
            JOptionPane.showMessageDialog(this, ex.getMessage(), "Module PC Simulator - Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    private void Disconnect()
    {
        // Resetting to null makes the next click connect again.
        processData.Close();
        processData = null;
        connectButton.setText("Connect");
    }

    public static Logger getLogger()
    {
        return logger;
    }

    public static void WriteDebug(String text)
    {
        debugArea.append(text);
        // Moving the caret to the end makes the scroll pane follow the newest text.
        debugArea.setCaretPosition(debugArea.getDocument().getLength());
    }

    /**
     * Shows data[from] up to data[to - 1] in hexadecimal.
     */
    public static void WriteData(byte[] data, int from, int to)
    {
        StringBuilder text = new StringBuilder();
        // Each byte becomes two uppercase hex digits and a space, so {0x0A, (byte) 0xFF} with from
        // 0, to 2 shows "0A FF ". With from == to, only the newline is written.
        for (int i = from; i < to; i++) text.append(String.format("%02X ", data[i]));
        WriteDebug(text.append('\n').toString());
    }

    public static void main(String[] args)
    {
        // Created before the window because the window's constructor reads the saved port and baud
        // rate from Settings.
        new Settings();
        EventQueue.invokeLater(() -> new MainWindow().setVisible(true));
    }
}
