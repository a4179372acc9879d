package privizo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Properties;
import java.util.logging.Level;

/**
 * Settings Class
 */
public class Settings {
    private static String TempDirectory= "";
    private static String UpdateDirectory= "";
    private static String UpdateServer="http://update-server.example:80/Module/";
    private static String ExecutableFileName = "ModuleSimulator.exe";
    /**
     * This is parsed from the "update.interval" key. The unit is not set here.
     */
    private static int UpdateInterval = 7;
    /**
     * This is stored and parsed as a long. Zero is the value used when no check has been recorded.
     */
    private static long UpdateLastCheck = 0;
    private static String ComPort = "COM1";
    /**
     * The baud rate is kept as a string and written and read without conversion.
     */
    private static String Baudrate = "115200";
    private static String Username = "";
    private static String Password = "";
    /**
     * The connection type is saved under the "proxy.type" key as a plain integer.
     */
    private static int ConnectionType = 0;
    private static String ProxySOCKSServername = "";
    private static int proxySOCKSPort = 0;
    private static String ProxySOCKSUsername = "";
    private static String ProxySOCKSPassword = "";


    /**
     * Test if Temp directory Exists
     */
    public static void TestTempDirectory() {
        // Empty and null both mean "use the default": a "Temp" folder beside the program, ending
        // in a separator.
        if (TempDirectory == null || TempDirectory.equals("")) {
            TempDirectory = Settings.getCurrentDir() + "Temp" + File.separator;
        }

        File f = new File(TempDirectory);
        // If mkdirs fails, only a log entry is made. The path is still kept and returned, so later
        // file writes into it may fail.
        if (!f.exists()) {
            if (!f.mkdirs()) {
                MainWindow.getLogger().log(Level.SEVERE, "Can't create temp directory");
            }
        }
    }
    /** Test if Update directory Exists
     *
     */
    public static void TestUpdateDirectory() {
        // Same defaulting rule as the temp directory, using an "Update" folder.
        if (UpdateDirectory == null || UpdateDirectory.equals("")) {
            UpdateDirectory = Settings.getCurrentDir() + "Update" + File.separator;
        }

        File f = new File(UpdateDirectory);
        if (!f.exists()) {
            if (!f.mkdirs()) {
                MainWindow.getLogger().log(Level.SEVERE, "Can't create update directory");
            }
        }
    }

    /** Get connection type
     * @return connection type
     */
    public static int getConnectionType() {
        return Settings.ConnectionType;
    }
    /**
     * Set connection type
     * @param acConnectionType connection type
     */
    public static void setConnectionType(int acConnectionType) {
        Settings.ConnectionType = acConnectionType;
    }
    /**
     * Get proxy SOCKS servername
     * @return  servername
     */
    public static String getProxySOCKSServername() {
        return Settings.ProxySOCKSServername;
    }
    /**
     * Set proxy SOCKS servername
     * @param aProxySOCKSServername servername
     */
    public static void setProxySOCKSServername(String aProxySOCKSServername) {
        Settings.ProxySOCKSServername = aProxySOCKSServername;
    }
    /**
     * Get Proxy SOCKS Port
     * @return Proxy SOCKS Port
     */
    public static int getProxySOCKSPort() {
        return Settings.proxySOCKSPort;
    }
    /**
     * Set proxy SOCKS Port
     * @param aProxySOCKSPort proxy SOCKS port
     */
    public static void setProxySOCKSPort(int aProxySOCKSPort) {
        Settings.proxySOCKSPort = aProxySOCKSPort;
    }
    /**
     * Get Proxy SOCKS username
     * @return proxy SOCKS username
     */
    public static String getProxySOCKSUsername() {
        return Settings.ProxySOCKSUsername;
    }
    /**
     * Set Proxy SOCKS username
     * @param aProxySOCKSUsername proxy SOCKS username
     */
    public static void setProxySOCKSUsername(String aProxySOCKSUsername) {
        Settings.ProxySOCKSUsername = aProxySOCKSUsername;
    }
    /**
     * Get Proxy SOCKS password
     * @return proxy SOCKS password
     */
    public static String getProxySOCKSPassword() {
        return Settings.ProxySOCKSPassword;
    }
    /**
     * Set Proxy SOCKS password
     * @param aProxySOCKSPassword proxy SOCKS password
     */
    public static void setProxySOCKSPassword(String aProxySOCKSPassword) {
        Settings.ProxySOCKSPassword = aProxySOCKSPassword;
    }

    /**
     * Get Update server URL
     * @return update server URL
     *
     */
     public static String getUpdateServer() {
        return UpdateServer;
    }
     /**
      * Set Update server URL
      * @param aUpdateServer Update server URL
      */
    public static void setUpdateServer(String aUpdateServer) {
        Settings.UpdateServer = aUpdateServer;
    }
    /**
     * Get Temp Directory
     * @return temp directory
     */
    public static String getTempDirectory() {
        // This creates the directory on each call, so callers always get an existing path or a
        // logged error. getUpdateDirectory does not do this and may return an empty or missing
        // path before Load has run.
        TestTempDirectory();
        return Settings.TempDirectory;
    }
    /**
     * Set Temp directory
     * @param aTempDirectory temp directory
     */
    public static void setTempDirectory(String aTempDirectory) {
        Settings.TempDirectory = aTempDirectory;
    }

    /**
     * Get Update interval
     * @return update interval
     */
    public static int getUpdateInterval() {
        return UpdateInterval;
    }
    /**
     * Set Update interval
     * @param aUpdateInterval Update interval
     */
    public static void setUpdateInterval(int aUpdateInterval) {
        Settings.UpdateInterval = aUpdateInterval;
    }

    /**
     * Set Username
     * @param user username
     */
    public static void setUsername(String user) {
        Username = user;
    }
    /**
     * Get Username
     * @return username
     */
    public static String getUsername() {
        return Username;
    }

    /**
     * Get Password
     * @return password
     */
    public static String getPassword() {
        return Password;
    }
    /**
     * Set Password
     * @param pass password
     */
    public static void setPassword(String pass) {
        Password = pass;
    }

    /**
     * Get Update Directory
     * @return update directory
     */
    public static String getUpdateDirectory() {
        // The value is returned as stored, with no default applied and no directory created.
        return UpdateDirectory;
    }
    /**
     * Set Update Directory
     * @param aUpdateDirectory update directory
     */
    public static void setUpdateDirectory(String aUpdateDirectory) {
        Settings.UpdateDirectory = aUpdateDirectory;
    }

    /**
     * Get Update last check
     * @return Update last check
     */
    public static long getUpdateLastCheck() {
        return UpdateLastCheck;
    }
    /**
     * Set Update last check
     * @param aUpdateLastCheck update last check
     */
    public static void setUpdateLastCheck(long aUpdateLastCheck) {
        Settings.UpdateLastCheck = aUpdateLastCheck;
    }
    /** Get COM port
     * @return COM port
     */
    public static String getComPort() {
        return ComPort;
    }
    /**
     * Set COM Port
     * @param aComPort COM port
     */
    public static void setComPort(String aComPort) {
        Settings.ComPort = aComPort;
    }

    /** Get executable File Name
     * @return executable file name
     */
    public static String getExecutableFileName() {
        return ExecutableFileName;
    }
    /** Set executable file name
     * @param aExecutableFileName executable File Name
     */
    public static void setExecutableFileName(String aExecutableFileName) {
        Settings.ExecutableFileName = aExecutableFileName;
    }

    /** Get baudrate
     * @return baudrate
     */
    public static String getBaudrate() {
        return Baudrate;
    }
    /** Set baudrate
     * @param aBaudrate baudrate
     */
    public static void setBaudrate(String aBaudrate) {
        Settings.Baudrate = aBaudrate;
    }

    /**
     * Class constructor
     */
    public Settings() {
        // Load returns '\0' on every failure path and '\1' only after a full read. When the file
        // was missing, Load has already saved defaults, so this Save writes the same values a
        // second time.
        if (Load() == '\0') {
            Save();
        }
    }

    /**
     * save Settings method
     * @return success code
     */
    public static char Save() {
        // The settings file sits next to the code location, not in the user's home directory.
        String sfn = Settings.getCurrentDir() + ".settings";
        Properties props = new Properties();
        props.setProperty("update.server", UpdateServer);
        props.setProperty("update.interval", String.valueOf(UpdateInterval));
        props.setProperty("update.executablefilename", ExecutableFileName);
        props.setProperty("update.lastcheck", String.valueOf(UpdateLastCheck));

        props.setProperty("uart.comport", ComPort);
        props.setProperty("uart.baudrate", Baudrate);
        props.setProperty("file.tempdir", TempDirectory);
        props.setProperty("file.updatedir", UpdateDirectory);

        props.setProperty("proxy.type", String.valueOf(ConnectionType));
        // Properties.setProperty rejects null values with NullPointerException, so fields that may
        // be null are written as empty strings. UpdateServer, ExecutableFileName, ComPort,
        // Baudrate and the directories are passed unguarded.
        props.setProperty("proxy.SOCKS.servername", (ProxySOCKSServername != null ? ProxySOCKSServername : ""));
        props.setProperty("proxy.SOCKS.port", String.valueOf(proxySOCKSPort));
        props.setProperty("proxy.SOCKS.username", (ProxySOCKSUsername != null ? ProxySOCKSUsername : ""));
        SVTCrypt proxyCrypt = new SVTCrypt();
        String encProxyPassword = proxyCrypt.Encrypt((ProxySOCKSPassword==null? "":ProxySOCKSPassword));
        // Encrypt's result is checked for null, and a null result stores an empty password.
        if (encProxyPassword != null) {
            props.setProperty("proxy.SOCKS.password", encProxyPassword);
        } else {
            props.setProperty("proxy.SOCKS.password", "");
        }

        props.setProperty("username", (Username==null? "":Username));
        SVTCrypt crypt = new SVTCrypt();
        String encPassword = crypt.Encrypt((Password==null? "":Password));
        if (encPassword != null) {
            props.setProperty("password", encPassword);
        } else {
            props.setProperty("password", "");
        }

        try
            {
                // Errors are only logged, and '\0' is returned.
                FileOutputStream outStream = new FileOutputStream(sfn);
                try {
                    props.store(outStream, "TachoSafe Module Settings file");
                } finally {
                    outStream.close();
                }
                return '\1';
            } catch (FileNotFoundException e) {
                MainWindow.getLogger().log(Level.SEVERE, null, e);
            } catch (IOException e) {
                MainWindow.getLogger().log(Level.SEVERE, null, e);
            }
        return '\0';
    }
    /**
     * load Settings method
     * @return success code
     */
        public static char Load() {
        String sfn =  Settings.getCurrentDir() + ".settings";
        // Keys missing from the file leave the current in-memory values untouched, so defaults or
        // earlier settings survive partial files.
        try {
            FileInputStream instream = new FileInputStream(sfn);
            Properties props = new Properties();
            try {
                props.load(instream);
            } finally {
                instream.close();
            }

            String obj;
            obj = props.getProperty("update.server");
            if (obj != null) {
                UpdateServer = obj;
            }

            obj = props.getProperty("update.executablefilename");
            if (obj != null) {
                ExecutableFileName = obj;
            }

            obj = props.getProperty("update.interval");
            if (obj != null) {
                // A non-numeric value here or in the other number keys is left out like a missing key.
                try { UpdateInterval = Integer.parseInt (obj); } catch (NumberFormatException e) { MainWindow.getLogger().log(Level.SEVERE, null, e); }
            }

            obj = props.getProperty("update.lastcheck");
            if (obj != null) {
                try { UpdateLastCheck = Long.parseLong(obj); } catch (NumberFormatException e) { MainWindow.getLogger().log(Level.SEVERE, null, e); }
            }

            obj = props.getProperty("file.tempdir");
            if (obj != null) {
                TempDirectory = obj;
            }
            // This runs right after the key is read so an empty value is replaced by the default
            // under the program directory before Save stores it.
            TestTempDirectory();

            obj = props.getProperty("file.updatedir");
            if (obj != null) {
                UpdateDirectory = obj;
            }
            TestUpdateDirectory();

            obj = props.getProperty("uart.comport");
            if (obj != null) {
                ComPort= obj;
            }
            obj = props.getProperty("uart.baudrate");
            if (obj != null) {
                Baudrate= obj;
            }

            obj = props.getProperty("username");
            if (obj != null) {
                Username= obj;
            }
            SVTCrypt crypt = new SVTCrypt();
            String encPassword = props.getProperty("password");
            // Values without the trailing '=' are treated as unreadable and cleared, not kept as
            // plain text.
            if (encPassword != null && encPassword.endsWith("=")) //only values ending in '=' are decrypted
            {
                Password = crypt.Decrypt(encPassword);
            } else {
                //anything else resets the password
                Password = "";
            }
            obj = props.getProperty("proxy.type");
            if (obj != null) {
                try { ConnectionType = Integer.parseInt(obj); } catch (NumberFormatException e) { MainWindow.getLogger().log(Level.SEVERE, null, e); }
            }
            obj = props.getProperty("proxy.SOCKS.servername");
            if (obj != null) {
                ProxySOCKSServername= obj;
            }
            obj = props.getProperty("proxy.SOCKS.port");
            if (obj != null) {
                try { proxySOCKSPort = Integer.parseInt (obj); } catch (NumberFormatException e) { MainWindow.getLogger().log(Level.SEVERE, null, e); }
            }
            obj = props.getProperty("proxy.SOCKS.username");
            if (obj != null) {
                ProxySOCKSUsername= obj;
            }

            SVTCrypt proxyCrypt = new SVTCrypt();
            String encProxyPassword = props.getProperty("proxy.SOCKS.password");
            if (encProxyPassword != null && encProxyPassword.endsWith("=")) //only values ending in '=' are decrypted
            {
                ProxySOCKSPassword = proxyCrypt.Decrypt(encProxyPassword);
            } else {
                //anything else resets the password
                ProxySOCKSPassword = "";
            }
            // This rewrites the file right after reading it, so it always holds every key,
            // including defaults for keys that were absent and passwords blanked by the rule
            // above.
            Save();
            return '\1';
        } catch (FileNotFoundException e) {
            MainWindow.getLogger().log(Level.INFO, "Settings file not found, use default settings!");
            // The directory defaults must be resolved before Save so the written file holds real
            // paths rather than empty strings.
            TestTempDirectory();
            TestUpdateDirectory();
            Save();
        } catch (NullPointerException e) {
            MainWindow.getLogger().log(Level.SEVERE, null, e);
        } catch (IOException e) {
            MainWindow.getLogger().log(Level.SEVERE, null, e);
        }
        return '\0';
    }
    /**
     * Get current directory
     * @return directory
     */
    public static String getCurrentDir() {
        try {
            // The code source location is a URL path, so characters like spaces arrive
            // percent-encoded and must be decoded; a '+' is kept as it is, not turned into a space.
            // Example: "/opt/my%20app/m.jar" gives "/opt/my app/" with the trailing separator
            // added, so callers can append a file name directly.
            return URLDecoder.decode(new File(MainWindow.class.getProtectionDomain().getCodeSource().getLocation().getPath()).getParentFile().getPath().replace("+", "%2B"), "UTF-8") + File.separator;
        } catch (UnsupportedEncodingException ex) {
            MainWindow.getLogger().log(Level.SEVERE, null, ex);
        }
        // On failure the prefix is empty, so ".settings" and the default directories resolve
        // against the process working directory.
        return "";
    }
}
