package anne.ANNEROOM;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** Runs the mesh simulator window (a display is needed: .ci/run starts Xvfb) and reads what it reports. */
class LatticeSimulatorTest {

    @Test
    void joinersChainDeepestFirstAndADropIsHealedAndReported() throws Exception {
        AtomicReference<LatticeSimulator> sim = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> sim.set(new LatticeSimulator()));
        try {
            for (int i = 0; i < 3; i++) {
                click(sim.get(), "+ Add Node");
            }
            JTextArea log = find(sim.get(), JTextArea.class).get(0);
            JLabel stats = find(sim.get(), JLabel.class).get(0);
            waitFor(() -> onEdt(log::getText).contains("[ADD] N3 joined at tier 3 under N2"));
            assertTrue(onEdt(log::getText).contains("[ADD] N1 joined at tier 1 under HOST"));
            waitFor(() -> onEdt(stats::getText).equals("Nodes: 4"));
            // the background event processor turns the queued node events into log lines
            waitFor(() -> onEdt(log::getText).contains("[EVENT] HOST (tier 0) → added child N1 (tier 1) [1 children]"));

            click(sim.get(), "X Drop Random Node");
            waitFor(() -> onEdt(log::getText).contains("[DROP] N"));
            waitFor(() -> onEdt(stats::getText).equals("Nodes: 3"));
            waitFor(() -> onEdt(log::getText).contains("→ removed child N"));
            assertEquals(1, count(onEdt(log::getText), "[DROP] "));
        } finally {
            SwingUtilities.invokeAndWait(() -> sim.get().dispose());
        }
    }

    @Test
    void aLeavingNodesChildrenStayInTheTreeWhenThePromotedOneFillsUp() {
        List<SelfHealingLatticeNode> nodes = new ArrayList<>();
        SelfHealingLatticeNode host = new SelfHealingLatticeNode("HOST", 0, null);
        nodes.add(host);
        try {
            SelfHealingLatticeNode leaving = new SelfHealingLatticeNode("A", 1, host);
            nodes.add(leaving);
            host.addChild(leaving);
            for (int i = 0; i < 10; i++) {
                SelfHealingLatticeNode child = new SelfHealingLatticeNode("G" + i, 2, leaving);
                nodes.add(child);
                leaving.addChild(child);
                for (int j = 0; j < 2; j++) {
                    SelfHealingLatticeNode grandchild = new SelfHealingLatticeNode("G" + i + "." + j, 3, child);
                    nodes.add(grandchild);
                    child.addChild(grandchild);
                }
            }

            // the promoted child holds 2 of its own and takes 8 of its 9 siblings before it is full
            host.removeChild("A");

            assertEquals(1 + 10 + 20, host.getAllNodesInSubtree().size());
        } finally {
            nodes.forEach(SelfHealingLatticeNode::shutdown);
        }
    }

    private static void click(Container root, String text) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            for (AbstractButton b : find(root, AbstractButton.class)) {
                if (text.equals(b.getText())) {
                    b.doClick();
                    return;
                }
            }
            throw new AssertionError("no button " + text);
        });
    }

    private static <T> List<T> find(Container root, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            }
            if (c instanceof Container) {
                found.addAll(find((Container) c, type));
            }
        }
        return found;
    }

    private static String onEdt(Supplier<String> s) {
        AtomicReference<String> r = new AtomicReference<>();
        try {
            SwingUtilities.invokeAndWait(() -> r.set(s.get()));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return r.get();
    }

    private static void waitFor(Supplier<Boolean> cond) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!cond.get()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            Thread.sleep(50);
        }
    }

    private static int count(String s, String part) {
        int n = 0;
        for (int i = s.indexOf(part); i >= 0; i = s.indexOf(part, i + 1)) {
            n++;
        }
        return n;
    }
}
