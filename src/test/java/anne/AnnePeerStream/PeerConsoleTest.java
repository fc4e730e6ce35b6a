package anne.AnnePeerStream;

import static org.junit.jupiter.api.Assertions.assertTrue;

import anne.utils.CDEBUG;

import java.awt.GraphicsEnvironment;

import javax.swing.SwingUtilities;

import jiconfont.icons.font_awesome.FontAwesome;
import jiconfont.swing.IconFontSwing;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

/** The peer console under Xvfb (DISPLAY=:99): what a peer streams through CDEBUG shows in it. */
class PeerConsoleTest {

    @Test
    void aMessageStreamedToThePeerPaneShowsInTheOpenConsole() throws Exception {
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (Xvfb)");
        IconFontSwing.register(FontAwesome.getIconFont()); // as ANNEGUI does at start
        PeerConsole[] console = new PeerConsole[1];
        // opened and attached as ANNEGUI.openDebugConsole does it
        SwingUtilities.invokeAndWait(() -> {
            console[0] = new PeerConsole(null, 900, 300);
            console[0].setLayout(null);
            console[0].setSize(900, 300);
            console[0].setTextPaneSize(900, 300);
            console[0].setVisible(true);
            CDEBUG.instance.setPC(console[0]);
        });
        try {
            // what PeerImpl.printStreamMsg writes for a message in from a peer
            CDEBUG.print4ColorWithPane(CDEBUG.instance.peerstreamJTP, CDEBUG.BLUE, "frenly", CDEBUG.YELLOW,
                "\u25c0 IN", CDEBUG.WHITE, "getInfo", CDEBUG.GREEN, "hello from a peer");
            SwingUtilities.invokeAndWait(() -> { });

            StreamJTextPane pane = CDEBUG.instance.peerstreamJTP;
            assertTrue(pane.isShowing(), "the peer stream is the console's first tab");
            assertTrue(SwingUtilities.isDescendingFrom(pane, console[0]));
            assertTrue(pane.getText().contains("frenly \u25c0 IN getInfo hello from a peer"), pane.getText());
        } finally {
            SwingUtilities.invokeAndWait(() -> {
                CDEBUG.instance.disposePeerConsole();
                console[0].dispose();
            });
        }
    }
}
