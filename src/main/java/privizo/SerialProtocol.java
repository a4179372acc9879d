/*
 * Opens and drives one serial port through the gnu.io API. A constructor picks a port name and
 * baud rate, SetupComProt finds the matching serial port identifier, and InitComProt opens it,
 * takes its streams and sets 8N1 framing. ReadResponse reads either a CR LF text line via Readln
 * or a header-plus-payload frame within a polling timeout, and Write flushes every message. The
 * port identifier, streams and last read length are static, so they are shared by all instances
 * and the most recently opened port replaces them. isConnected reports a flag set only after a
 * full open and cleared by Close.
 */
package privizo;

import gnu.io.CommPortIdentifier;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;

public class SerialProtocol {
    private static CommPortIdentifier portId;
    private static OutputStream outputStream;
    private static InputStream inputStream;
    private static int readlength;
    private SerialPort serialPort;
    private static final Logger logger = MainWindow.getLogger();
    private boolean connected = false;
    public int baudrate;
    
    /**
     * Chooses a default port name from the lower-cased os.name prefix and opens it at 115200; any
     * other operating system throws CommException.
     */
    SerialProtocol() throws CommException
    {
        String osname,Port;
    	osname = System.getProperty("os.name","").toLowerCase();
    	if (osname.startsWith("windows")) Port = "COM1";
        else if (osname.startsWith("linux")) Port = "/dev/ttyS0";
        else if (osname.startsWith("mac")) Port = "????";
    	else {
    	     System.err.println("Sorry, your operating system is not supported.");
             throw new CommException("Sorry, your operating system is not supported.");
    	   }
        SetupComProt(Port,115200);
    }
    SerialProtocol(String Port) throws CommException
    {
        SetupComProt(Port,115200);
    }
    
    /**
     * When started is false the port opens at 115200, but baudrate still records the requested
     * speed, so a later setBaudrate(baudrate) switches to it without reopening.
     */
    SerialProtocol( String Port,int baudrate,boolean started) throws CommException
    {
        if(started)  SetupComProt(Port, baudrate);
        else  SetupComProt(Port, 115200);
        this.baudrate = baudrate;
    }
    
    /**
     * Every port identifier is scanned, and only a serial port whose name matches exactly is
     * opened; if none matches, CommException is thrown.
     */
    private void SetupComProt(String Port,int baudrate) throws CommException
    {
        boolean portFound = false;
        System.out.println("Set default port to " + Port);
        Enumeration portList = CommPortIdentifier.getPortIdentifiers();
        System.out.println("List of all serial ports on this system:");
        while (portList.hasMoreElements()) {
        CommPortIdentifier portid = (CommPortIdentifier) portList.nextElement();
            if (portid.getPortType() == CommPortIdentifier.PORT_SERIAL )
            {
                 if (portid.getName().equals(Port)) {
                      System.out.println("Found port: " +Port);
                      portFound = true;
                      InitComProt(portid,baudrate);
                 }
            }
        }
        if(!portFound)
        {
             System.out.println("Port "+Port+" not found.");
              throw new CommException("Port "+Port+" not found.");
        }
    }
    
    /**
     * Waits up to 1000 ms for the port to open. Each later failure closes the port before
     * throwing, so it is not left held, and connected becomes true only after the streams and
     * speed are all set.
     */
    private void InitComProt(CommPortIdentifier portid,int baudRate) throws CommException
    {
       portId = portid;
       try
       {
           serialPort = (SerialPort) portId.open("TachoSafe", 1000);
       }
       catch (PortInUseException e)
       {
           System.err.println("Port already in use!\n" + e);
           throw new CommException("Port already in use!");
       }
       try
       {
            inputStream = serialPort.getInputStream();
       }
       catch (IOException e)
       {
            System.err.println("Cannot open Input Stream "+e);
            inputStream = null;
            serialPort.close();
            throw new CommException("Cannot open Input Stream");
       }
       try
       {
            outputStream = serialPort.getOutputStream();
       }
       catch (IOException e)
       {
            System.err.println("Error : "+e);
            serialPort.close();
            throw new CommException("Cannot open Output Stream");
       }
       try
       {
            setBaudrate(baudRate);
       }
       catch (CommException e)
       {
            serialPort.close();
            throw e;
       }
       connected = true;
    }
    
    /**
     * Always sets 8 data bits, 1 stop bit and no parity. It can be called again on an open port to
     * change speed.
     */
    public void setBaudrate(int baudRate) throws CommException
    {
        try
        {
            serialPort.setSerialPortParams(baudRate,SerialPort.DATABITS_8,SerialPort.STOPBITS_1,SerialPort.PARITY_NONE );
            MainWindow.WriteDebug("Baudrate set to : "+Integer.toString(baudRate)+"\r\n");
        }
        catch (UnsupportedCommOperationException e)
        {
            System.err.println("Wrong settings for the serial port: "+e.getMessage());
            throw new CommException("Wrong settings for the serial port.");
        }
    }

    
   /**
    * Refills the combo box with the names of serial ports only; other port types are just printed.
    * UnsatisfiedLinkError means the native serial library could not be loaded, so a dialog is
    * shown and false is returned.
    */
   public static boolean listcommport(JComboBox Combobox)
   {
        Enumeration pList;
        try
        {
            CommPortIdentifier cpi;
            pList = CommPortIdentifier.getPortIdentifiers();
            Combobox.removeAllItems();
            while(pList.hasMoreElements())
            {
                 cpi = (CommPortIdentifier) pList.nextElement();
                 System.out.print("Port "+cpi.getName()+" ");
                 if(cpi.getPortType() == CommPortIdentifier.PORT_SERIAL)
                 {
                     System.out.println("is a Serial Port: "+cpi);
                     Combobox.addItem(cpi.getName());
                 }
                 else if(cpi.getPortType() == CommPortIdentifier.PORT_PARALLEL)
                 {
                     System.out.println("is a Parallel Port: "+cpi);
                 }
                 else
                 {
                     System.out.println("is an Unknown Port: "+cpi);
                 }
            }
        }
        catch (UnsatisfiedLinkError e)
        {
            JOptionPane.showMessageDialog(null, "Can't find the rxtxSerial.dll file.\n"
                    + "Please put it in the same directory as the program.","TachoSafe Module PC Simulator - Error",JOptionPane.ERROR_MESSAGE);
            return false;
        }
        return true;
    }

   public int available()
   {
       // Returns 0 both when nothing is waiting and when the stream throws.
       try     {          return inputStream.available();          }    
        catch (IOException ex){   logger.log(Level.WARNING, "Available Error : {0}", ex);  }
        return 0;
   }
   

    public int Readln(byte[] resp)
    {
       return Readln(resp,0);
    }
        
    /**
     * Reads one byte at a time starting at offset from until an LF, which is counted, and writes a
     * 0 after it if there is room. With from = 5 and "OK\r\n" arriving, it returns 9. There is no
     * timeout: it polls every 1 ms until LF arrives or the buffer is full, and it returns
     * resp.length when full or 0 on IOException.
     */
    public int Readln(byte[] resp,int from) 
    {
           try {
                readlength=from;
                while(true)
                {
                    if(readlength >= resp.length) return readlength;
                    if(inputStream.available()>0)
                    {
                         inputStream.read(resp,readlength,1);
                         if(resp[readlength++] == '\n')
                         {
                             if(readlength < resp.length) resp[readlength] = 0;
                             return readlength;
                         }
                    }
                    else try{ Thread.sleep(1);} catch(Exception e) {logger.log(Level.WARNING, "Read Error : {0}", e); }
                }
            } catch (IOException e) {logger.log(Level.WARNING, "Read Error : {0}", e);}
            return 0;
    }
    
    public int ReadResponse(byte[] resp)
    {
        return ReadResponse(resp,1000);
    }
     
    public int ReadResponse(byte[] resp, int wait)
    {
            int t=0,readed,read = 5;
            // The wait budget counts 1 ms sleep ticks and is shared by the header and payload
            // waits; the default 1000 gives 500 + 10 = 510 ticks.
            wait = wait/2+wait/100;
            try {
                    // Wait for the 5 byte header
                    while(inputStream.available()<read && t<wait )
                    {
                        try {
                            Thread.sleep(1);
                        } catch (Exception e) { logger.log(Level.WARNING, "ReadResponse Error : {0}", e);}
                        t++;
                    }
                    if(t>=wait) return 0;
                    inputStream.read(resp, 0, read);
                    // A header that starts with CR LF marks a text line, so Readln continues it
                    // from offset 5.
                    if(resp[0] == '\r' && resp[1] == '\n')
                    {
                        return Readln(resp,read);
                    }
                    else
                    {
                       readed = read;
                       // Byte 3 of the header holds the payload length
                       read = resp[3]&0xff;
                       // The mask makes the length 0 to 255, so only 0 returns the bare 5-byte
                       // header. For example, a length byte of 0x0A waits for 10 more bytes and
                       // returns 15.
                       if(read <= 0) return 5;
                       while(inputStream.available()<read && t<wait )
                       {
                        try {
                            Thread.sleep(1);
                        } catch (Exception e) { logger.log(Level.WARNING, "ReadResponse Error : {0}", e);}
                            t++;
                       }
                       if(t>=wait) return 0;
                       // Reuses the static readlength, which Readln also sets.
                       readlength = inputStream.read(resp, readed, read);
                       return readlength+readed;
                    }     
            } catch (IOException e) {logger.log(Level.WARNING, "ReadResponse Error : {0}", e);}
            return 0;
    }
    
    public void Write(byte[] message) throws CommException
    {
        Write(message,0,message.length);
    }
    
    /**
     * Flushes after each write so the bytes leave immediately; an IOException is logged and
     * rethrown as CommException.
     */
    public void Write(byte[] message,int offset,int len) throws CommException
    {
        try{
                outputStream.write(message,offset,len);
                outputStream.flush();
            }catch (IOException e)
            {
                logger.log(Level.WARNING, "Write Error : ",e);
                throw new CommException("Write Error : "+e);
            }
    }
    
    public boolean isConnected()
    {
        return connected;
    }
    
    /**
     * The port is closed before its streams, and connected is cleared before the stream closes, so
     * isConnected reports false even if closing a stream throws.
     */
    public void Close()
    {
        serialPort.close();
        try {
            connected = false;
            outputStream.close();
            inputStream.close();
        } catch (IOException ex) {
             logger.log(Level.SEVERE, null, ex);
        }
    }
}
