/*
 * Checks the settings file ".settings" in the program's directory. With no file, constructing
 * Settings must write one with defaults and create the Temp and Update folders. Saved proxy
 * details and passwords must come back through Load, while the passwords never appear as plain
 * text in the file. After each test, a direct connection is saved so the proxy settings don't
 * reach later tests.
 */
package privizo;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SettingsTest {
    Path file = Path.of(Settings.getCurrentDir(), ".settings");

    @AfterEach
    void directConnection() {
        Settings.setConnectionType(0);
        Settings.Save();
    }

    @Test
    void missingFileIsWrittenWithDefaultsAndFolders() throws Exception {
        Files.deleteIfExists(file);
        File temp = new File(Settings.getCurrentDir(), "Temp");
        // Removed so the isDirectory check below proves that constructing Settings creates the
        // folder.
        temp.delete();
        new Settings();
        // Looks for the key only, so the test does not depend on the default baud rate.
        assertTrue(Files.readString(file).contains("uart.baudrate="));
        assertTrue(temp.isDirectory());
        assertTrue(new File(Settings.getCurrentDir(), "Update").isDirectory());
    }

    @Test
    void proxyAndPasswordsComeBackAndAreStoredEncrypted() throws Exception {
        Settings.setConnectionType(1);
        Settings.setProxySOCKSServername("proxy.example");
        Settings.setProxySOCKSPort(1080);
        Settings.setProxySOCKSUsername("proxyuser");
        Settings.setProxySOCKSPassword("proxysecret");
        Settings.setPassword("usersecret");
        Settings.Save();
        String text = Files.readString(file);
        // Neither password may appear in the file as written.
        assertFalse(text.contains("proxysecret") || text.contains("usersecret"));

        // Blanking everything in memory first proves that the values checked below come from the
        // file.
        Settings.setConnectionType(0);
        Settings.setProxySOCKSServername("");
        Settings.setProxySOCKSPort(0);
        Settings.setProxySOCKSUsername("");
        Settings.setProxySOCKSPassword("");
        Settings.setPassword("");
        Settings.Load();
        assertEquals(1, Settings.getConnectionType());
        assertEquals("proxy.example", Settings.getProxySOCKSServername());
        assertEquals(1080, Settings.getProxySOCKSPort());
        assertEquals("proxyuser", Settings.getProxySOCKSUsername());
        assertEquals("proxysecret", Settings.getProxySOCKSPassword());
        assertEquals("usersecret", Settings.getPassword());
    }
}
