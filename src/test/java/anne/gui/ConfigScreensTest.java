package anne.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import anne.ANNE;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import jiconfont.icons.font_awesome.FontAwesome;
import jiconfont.swing.IconFontSwing;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The GUI start on a conf/ without node.properties (run under Xvfb, DISPLAY=:99): ANNE opens the
 * config builder, the answers are written to node.properties, and the config viewer opens on it.
 */
class ConfigScreensTest {

    private static <T> T waitFor(Supplier<T> what) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            T t = what.get();
            if (t != null) { return t; }
            Thread.sleep(100);
        }
        return null;
    }

    private static <T extends Frame> T shown(Class<T> type) {
        for (Frame f : Frame.getFrames()) {
            if (type.isInstance(f) && f.isShowing()) { return type.cast(f); }
        }
        return null;
    }

    private static AbstractButton button(Container c, String text) {
        for (Component child : c.getComponents()) {
            if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText()) && child.isVisible()) {
                return (AbstractButton) child;
            }
            if (child instanceof Container) {
                AbstractButton b = button((Container) child, text);
                if (b != null) { return b; }
            }
        }
        return null;
    }

    private static void click(config_builder cb, String text) throws Exception {
        SwingUtilities.invokeAndWait(() -> button(cb.active_cg, text).doClick());
    }

    @Test
    void theBuilderWritesTheConfigAndTheViewerOpensOnIt(@TempDir Path conf) throws Exception {
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (Xvfb)");
        IconFontSwing.register(FontAwesome.getIconFont()); // as ANNEGUI does before it runs ANNE.main
        ANNE.main(new String[] {"--config", conf.toString(), "gui=1"});
        config_builder cb = waitFor(() -> shown(config_builder.class));
        assertNotNull(cb, "no node.properties: the config builder opens");

        SwingUtilities.invokeAndWait(() -> cb.active_cg.setValueString("anne-testnet"));
        click(cb, "next");
        assertEquals("anne.nodeAccountId", cb.active_cg.prop);
        click(cb, "make new");
        assertEquals("P2P.myAddress", cb.active_cg.prop);
        SwingUtilities.invokeAndWait(() -> cb.active_cg.setValueString("127.0.0.1"));
        for (int i = 0; i < 20 && cb.active_cg != null; i++) {
            click(cb, "next");
        }

        TextFileViewer viewer = waitFor(() -> shown(TextFileViewer.class));
        assertNotNull(viewer, "the config viewer opens on the new config");
        String written = Files.readString(conf.resolve("node.properties"));
        assertTrue(written.contains("node.network=anne.net.NetworkParametersAnneTestnet"));
        assertTrue(written.contains("DB.Url=jdbc:mariadb://localhost:3306/annedb_testnet"));
        assertTrue(written.matches("(?s).*anne.nodeAccountId=\\d+\\n.*"));
        // the admin key is a long random one
        assertTrue(written.matches("(?s).*API.adminKeyList=[0-9a-v]{20,}\\n.*"));
        assertEquals(written, viewer.getText());
        viewer.dispose();
    }
}
