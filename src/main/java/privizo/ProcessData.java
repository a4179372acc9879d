/*
 * Bridges a serial module and a network server on a background thread: run reads an optional
 * "host:port" from the server field and tries to connect, then loops relaying bytes between the
 * serial port and the socket until one side drops. While no server link is up, lines from the
 * module that begin with CR LF are parsed locally to pick up a server address, an ID or a
 * baud-rate cue. A server announced that way is connected from inside the loop, so the internet
 * field is shared by the startup path and the loop. Close shuts both ends and sends the module a
 * "CLOSED" line.
 */
package privizo;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JTextField;

public class ProcessData implements Runnable {
    SerialProtocol com;
    InternetProtocol internet;
    JTextField servertext,idtext;
    private static final Logger logger = MainWindow.getLogger();
    /**
     * Last server host and port text, parsed either from the server field or from a module
     * "CONNECT" line.
     */
    private String Server,Port;
    private int port;
    
    /**
     * Only stores the serial link and the two text fields; no network connection is attempted
     * until run.
     */
    ProcessData(SerialProtocol Com,JTextField server,JTextField id)
    {
        com = Com;
        servertext = server;
        idtext = id;
    }
    
    public void run() {
        WaitConnect();
    }

    private void WaitConnect()
    {
        // The text is split at its last colon, so "host:1234" gives server "host" and port 1234.
        // With no colon sep is -1 and the String constructor throws IndexOutOfBoundsException; a
        // non-numeric port throws NumberFormatException, which is an IllegalArgumentException.
        byte[] ServerByte = servertext.getText().getBytes();
        if(ServerByte.length>0)
        try
        {
            int sep = servertext.getText().lastIndexOf(":");
            Server = new String(ServerByte,0,sep);
            Port = new String(ServerByte,sep+1,ServerByte.length-sep-1);
            port = Integer.parseInt(Port);
            ConnectToServer(Server,port);
        }
        catch (IndexOutOfBoundsException | IllegalArgumentException ex) // no ':' or a wrong port
        {
            logger.log(Level.SEVERE, null, ex);
            MainWindow.WriteDebug("Can't connect to server.\n");
        }
        // Reached even when the field is empty or the connect failed, so the module can still
        // announce a server later.
        MakeConnection();
    }

    /**
     * On success the module gets a "CONNECTED" line and a one-second pause follows before relaying
     * starts. If the InternetProtocol constructor throws, internet keeps its previous value and
     * false is returned.
     */
    private boolean ConnectToServer(String server,int port)
    {
        try {
            internet = new InternetProtocol(server,port,logger);
            MainWindow.WriteDebug("Connected to server : "+server+":"+String.valueOf(port)+".\n");
            com.Write("\r\nCONNECTED\r\n".getBytes());
            try { Thread.sleep(1000);} catch (InterruptedException ex) {  logger.log(Level.SEVERE, null, ex);}
            return true;
        } catch (CommException ex) {
            logger.log(Level.SEVERE, null, ex);
            MainWindow.WriteDebug("Can't connect to server.\n");
            return false;
        }
    }

    private void MakeConnection()
    {
        
        // One 1024-byte buffer serves both directions, so each chunk is fully written out before
        // the next read overwrites it.
        byte[] resp = new byte[1024];
        int i=0,readlength,config=0;
        // The try is the loop body, so a caught exception is logged and polling continues. The
        // loop ends once the serial port closes, or once a socket that was opened is no longer
        // connected.
        while((internet == null || internet.isConnected()) && com.isConnected())
        try
        {
            // The 1 ms sleep keeps the polling loop from spinning without pause.
            Thread.sleep(1);
            if (internet != null && internet.isConnected() && internet.available()>0)
            {
                readlength = internet.ReadResponse(resp,1000);
                com.Write(resp,0,readlength);
                MainWindow.WriteDebug("Internet : ");
                MainWindow.WriteData(resp,0,readlength);
            }
            // More than two bytes must be waiting before a read; ReadResponse then waits for the
            // rest of its 5-byte header.
            if (com.isConnected() && com.available()>2)
            {
                i=0;
                readlength = com.ReadResponse(resp);
                if( readlength>0)
                {
                    // Text lines from the module (starting with CR LF) are handled locally while no server is connected
                    if(resp[i] == 0x0d && resp[i+1] == 0x0a && (internet == null || !internet.isConnected()))
                    {
                        String read = new String(resp,i+2,readlength-(i+2));
                        MainWindow.WriteDebug(read);
                        if(read.startsWith("CONNECT : "))
                        {
                            // sep ends up as the buffer index of the last colon. For "\r\nCONNECT
                            // : h:80\r\n" (18 bytes), the host starts at index 12 and sep is 13,
                            // so Server is "h". Port starts at 14 with length 18-13-3 = 2, giving
                            // "80" without the trailing CR LF.
                            int sep = read.lastIndexOf(":")+2;
                            Server = new String(resp,12,sep-12);
                            Port = new String(resp,sep+1,readlength-sep-3);
                            port = Integer.parseInt(Port);
                            servertext.setText(Server+':'+Port);
                            ConnectToServer(Server,port);
                        }
                        else if(read.startsWith("ID : "))
                        {
                            // For "\r\nID : abc\r\n" (12 bytes), the last colon is at index 3 of
                            // read, so sep is 7, the buffer index of the first ID byte. The length
                            // 12-7-2 = 3 gives "abc".
                            int sep = read.lastIndexOf(":")+4;
                            String id = new String(resp,i+sep,readlength-sep-i-2);
                            idtext.setText(id);
                        }
                        else
                        {
                            if (read.startsWith("....................")) // Do the remote configuration speeds
                            {
                                // Counts dotted lines; every second one re-applies the stored baud
                                // rate.
                                config++;

                                if(config%2==0)   com.setBaudrate(com.baudrate); // Reapply the configured baudrate
                            }
                        }
                    }
                    else
                    {
                        if(internet != null && internet.isConnected())
                        {
                            // Frames longer than 120 bytes go to the server in two writes: the
                            // first 120 bytes, then the remainder.
                            if(readlength>120)
                            {
                                internet.Write(resp,0, 120);
                                MainWindow.WriteDebug("First : ");
                                MainWindow.WriteData(resp,0, 120);
                                MainWindow.WriteDebug("Second : ");
                                internet.Write(resp,120, readlength-120);
                                MainWindow.WriteData(resp,120, readlength);
                            }
                            else  internet.Write(resp,0, readlength);
                        }
                        MainWindow.WriteDebug("Commport : ");
                        MainWindow.WriteData(resp,0, readlength);
                        // A binary frame starting with 'A' and a second byte of 2 carries a
                        // 17-byte ID at offset 4.
                        if(resp[0] == 'A' && resp[1] == 2)
                        {
                            String id = new String(resp,4,17);
                            idtext.setText(id);
                        }
                    }
                }
               }
        }
        catch (CommException ex)
        {
            // A CommException whose message is exactly this stream-closed text is not logged; any
            // other is.
            if(!ex.getMessage().equals("java.io.IOException: Stream closed."))
            logger.log(Level.SEVERE, null, ex);
        } catch (InterruptedException ex) {
            logger.log(Level.SEVERE, null, ex);
        } catch (IndexOutOfBoundsException | IllegalArgumentException ex) {
            logger.log(Level.SEVERE, null, ex);
            MainWindow.WriteDebug("Can't connect to server.\n");
        }
    }
    
    /**
     * The socket is closed first. The module is only told "CLOSED" while the serial port is still
     * marked connected, and then the port is closed.
     */
    public void Close()
    {
        try {
            if(internet != null )   internet.Close();
            if(com != null) {
                if(com.isConnected())  com.Write("\r\nCLOSED\r\n".getBytes());
                com.Close();
            }
        } catch (CommException ex) {
            logger.log(Level.SEVERE, null, ex);
        }
    }


}
