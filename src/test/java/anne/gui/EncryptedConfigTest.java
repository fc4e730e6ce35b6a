package anne.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import anne.ANNE;

import brs.props.Prop;
import brs.props.PropertyService;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.spec.InvalidKeySpecException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The -c (config password) and -d (decrypted copy) start, as ANNE.loadEncryptedProperties runs it. */
class EncryptedConfigTest {

    private static final Prop<String> NODE_URI = new Prop<String>("anne.nodeURI", "none");

    private static PropertyService load(Path conf, String pw, String decryptedName) throws Exception {
        Method m = ANNE.class.getDeclaredMethod("loadEncryptedProperties", String.class, String.class, String.class, String.class);
        m.setAccessible(true);
        try {
            return (PropertyService) m.invoke(null, conf.toString(), pw, decryptedName, null);
        } catch (InvocationTargetException e) {
            throw (Exception) e.getCause();
        }
    }

    @Test
    void aPlainConfigIsEncryptedOnFirstUseAndReadsBackOnlyWithItsPassword(@TempDir Path conf) throws Exception {
        Files.writeString(conf.resolve("node-default.properties"), "anne.nodeURI=http://default\n");
        Path config = conf.resolve("node.properties");
        Files.writeString(config, "anne.nodeURI=http://localhost:9116\nDB.Username=root\n");

        assertEquals("http://localhost:9116", load(conf, "secret pw", null).getString(NODE_URI));
        String onDisk = new String(Files.readAllBytes(config), StandardCharsets.ISO_8859_1);
        assertFalse(onDisk.contains("nodeURI"), "the config is encrypted after the first start");

        assertEquals("http://localhost:9116", load(conf, "secret pw", "plain.properties").getString(NODE_URI));
        assertTrue(Files.readString(conf.resolve("plain.properties")).contains("anne.nodeURI=http://localhost:9116"));

        assertThrows(RuntimeException.class, () -> load(conf, "wrong pw", null));
        TextFileHandler_headless wrong = new TextFileHandler_headless(conf.toString(), "node.properties");
        wrong.readFile("wrong pw");
        assertFalse(wrong.bVALID);
        assertEquals(null, wrong.getText());
    }

    /** Edits of the peer lists as the GUI saves them: two in a row on one handler, then a wrong password. */
    @Test
    void listEditsInARowKeepEachOtherAndAWrongPasswordIsRefused(@TempDir Path conf) throws Exception {
        Files.writeString(conf.resolve("node.properties"), "P2P.BootstrapNidPeers=111;key=abc=\nP2P.reBroadcastToNidPeers=\n");
        TextFileHandler_headless plain = new TextFileHandler_headless(conf.toString(), "node.properties");
        plain.readFile("pw");
        plain.encryptAndWrite(plain.getText());

        TextFileHandler_headless edit = new TextFileHandler_headless(conf.toString(), "node.properties");
        assertTrue(edit.decodeAndLoadFile("pw"));
        assertNull(edit.addValue("222", "P2P.BootstrapNidPeers", "none set"));
        assertNull(edit.addValue("333", "P2P.reBroadcastToNidPeers", "none set"));
        edit.readFile("pw");
        assertEquals("P2P.BootstrapNidPeers=111;key=abc=;222;\nP2P.reBroadcastToNidPeers=333;", edit.getText());

        assertThrows(InvalidKeySpecException.class,
                () -> new TextFileHandler_headless(conf.toString(), "node.properties").decodeAndLoadFile("wrong pw"));
    }
}
