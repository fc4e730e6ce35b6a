/*
 * Runs a Swing window that lets a user grow, break and repair a tree of SelfHealingLatticeNode
 * objects rooted at a node with id HOST, and draws that tree tier by tier. Button handlers on the
 * event dispatch thread change the tree and the shared registries allNodes and allNodesList. A
 * background scheduler thread drains each node's queued events every 500 ms and turns them into
 * log lines. Both threads write to the log only through log, which hands the append to the event
 * dispatch thread. A one-second Swing timer keeps the node count and drawing refreshed even when
 * no button is pressed.
 */
package anne.ANNEROOM;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;

public class LatticeSimulator extends JFrame {
    
    /**
     * Starting point for every findSpotForJoiner search; set only in initializeMesh, and
     * dropRandomNode skips HOST, so it stays in place for the life of the window.
     */
    private SelfHealingLatticeNode root;
    /**
     * Id-to-node lookup kept in step with allNodesList by every add and drop; drawLattice only
     * checks whether it is empty.
     */
    private final Map<String, SelfHealingLatticeNode> allNodes = new ConcurrentHashMap<>();
    /**
     * Iterated by the scheduler thread while button handlers add and remove entries; copy-on-write
     * iteration walks a snapshot, so concurrent changes never throw
     * ConcurrentModificationException. Its order also fixes left-to-right placement within a tier.
     */
    private final List<SelfHealingLatticeNode> allNodesList = new CopyOnWriteArrayList<>();
    /**
     * Source of joiner ids, incremented before a spot is looked for, so a failed join still uses
     * up a number: if N3 finds no spot, the next joiner is N4.
     */
    private final AtomicInteger nodeCounter = new AtomicInteger(0);
    /**
     * Chooses which non-HOST node dropRandomNode removes.
     */
    private final Random random = new Random();
    
    // UI Components
    private JPanel latticePanel;
    private JTextArea logArea;
    private JLabel statsLabel;
    private JButton addNodeBtn;
    private JButton dropRandomBtn;
    private JButton healAllBtn;
    private JCheckBox autoHealCheckbox;
    private Timer updateUITimer;
    
    // Event processor
    private final EventProcessor eventProcessor = new EventProcessor();
    
    /**
     * Widgets are built before the mesh, the scheduler and the timer, because log and updateUI
     * dereference logArea, statsLabel and latticePanel, and those background callers may fire as
     * soon as they start; setVisible comes last so the frame appears fully assembled.
     */
    public LatticeSimulator() {
        setTitle("ANNE ROOM - Mesh Simulator");
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setSize(1200, 800);
        setLocationRelativeTo(null);
        
        initializeUI();
        initializeMesh();
        startEventProcessing();
        startUITimer();
        
        setVisible(true);
    }
    
    /**
     * The root sits at tier 0 with no parent and is registered under the literal id HOST, which
     * other methods compare against to keep it from being dropped or counted as an orphan.
     */
    private void initializeMesh() {
        root = new SelfHealingLatticeNode("HOST", 0, null);
        allNodes.put("HOST", root);
        allNodesList.add(root);
        log("[SYSTEM] Mesh initialized with HOST");
    }
    
    private void initializeUI() {
        setLayout(new BorderLayout(10, 10));
        
        // Control panel
        JPanel controlPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 5));
        addNodeBtn = new JButton("+ Add Node");
        addNodeBtn.addActionListener(e -> addRandomNode());
        controlPanel.add(addNodeBtn);
        
        dropRandomBtn = new JButton("X Drop Random Node");
        dropRandomBtn.addActionListener(e -> dropRandomNode());
        controlPanel.add(dropRandomBtn);
        
        healAllBtn = new JButton("H Heal All Orphans");
        healAllBtn.addActionListener(e -> healAllOrphans());
        controlPanel.add(healAllBtn);
        
        autoHealCheckbox = new JCheckBox("Auto-Heal", true);
        controlPanel.add(autoHealCheckbox);
        
        add(controlPanel, BorderLayout.NORTH);
        
        // Lattice visualization panel
        latticePanel = new JPanel() {
            // Calls super first so the dark background is cleared before the tree is redrawn on
            // every repaint.
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                drawLattice(g);
            }
        };
        latticePanel.setBackground(new Color(20, 20, 30));
        latticePanel.setPreferredSize(new Dimension(800, 600));
        add(new JScrollPane(latticePanel), BorderLayout.CENTER);
        
        // Log panel (east) and stats label (south)
        logArea = new JTextArea();
        logArea.setEditable(false);
        logArea.setFont(new Font("Monospaced", Font.PLAIN, 11));
        logArea.setBackground(new Color(30, 30, 40));
        logArea.setForeground(Color.WHITE);
        JScrollPane logScroll = new JScrollPane(logArea);
        logScroll.setPreferredSize(new Dimension(300, 600));
        add(logScroll, BorderLayout.EAST);
        
        statsLabel = new JLabel("Ready");
        add(statsLabel, BorderLayout.SOUTH);
    }
    
    /**
     * A single thread means event batches never overlap; the first run comes after 500 ms, then
     * every 500 ms. An exception escaping processAllEvents, such as a failed cast in
     * EventProcessor, cancels all later runs. The executor is not kept in a field and is not shut
     * down here.
     */
    private void startEventProcessing() {
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
        scheduler.scheduleAtFixedRate(() -> {
            processAllEvents();
        }, 500, 500, TimeUnit.MILLISECONDS);
    }
    
    /**
     * Runs on the scheduler thread. Events are drained node by node in allNodesList order, so the
     * log groups each node's batch together rather than ordering all nodes' events by time.
     */
    private void processAllEvents() {
        for (SelfHealingLatticeNode node : allNodesList) {
            List<LatticeEvent> events = node.getAndClearEvents();
            for (LatticeEvent event : events) {
                eventProcessor.process(event);
            }
        }
    }
    
    /**
     * Turns each event into one log line, casting to the subclass that matches its type; the cast
     * holds because each subclass passes its own constant to LatticeEvent. Health reports are cast
     * but produce no output.
     */
    private class EventProcessor {
        public void process(LatticeEvent event) {
            switch (event.getType()) {
                case CHILD_ADDED:
                    ChildAddedEvent e1 = (ChildAddedEvent) event;
                    log(String.format("[EVENT] %s (tier %d) → added child %s (tier %d) [%d children]",
                        e1.getNodeId(), e1.getTier(), e1.getChildId(), e1.getChildTier(), e1.getNewChildCount()));
                    break;
                    
                case CHILD_REMOVED:
                    ChildRemovedEvent e2 = (ChildRemovedEvent) event;
                    log(String.format("[EVENT] %s (tier %d) → removed child %s, healed %d orphans [%d children]",
                        e2.getNodeId(), e2.getTier(), e2.getChildId(), e2.getOrphansHealed(), e2.getNewChildCount()));
                    break;
                    
                case PARENT_FAILED:
                    ParentFailedEvent e3 = (ParentFailedEvent) event;
                    log(String.format("[EVENT] ⚠️ %s (tier %d) → LOST PARENT %s! Lineage: %s",
                        e3.getNodeId(), e3.getTier(), e3.getLostParentId(), e3.getLineage()));
                    break;
                    
                case RECONNECT_ATTEMPT:
                    ReconnectAttemptEvent e4 = (ReconnectAttemptEvent) event;
                    String status = e4.isSuccess() ? "✅ SUCCESS" : "❌ FAILED";
                    log(String.format("[EVENT] %s (tier %d) → reconnect to %s: %s",
                        e4.getNodeId(), e4.getTier(), e4.getTargetAncestor(), status));
                    break;
                    
                // The loss printed is the event's own degradation value, not the difference of the
                // two qualities.
                case QUALITY_DEGRADED:
                    QualityDegradedEvent e5 = (QualityDegradedEvent) event;
                    log(String.format("[EVENT] %s (tier %d) → quality: %.2f → %.2f (loss: %.2f)",
                        e5.getNodeId(), e5.getTier(), e5.getOldQuality(), e5.getNewQuality(), e5.getDegradation()));
                    break;
                    
                case HEALTH_REPORT:
                    HealthReportEvent e6 = (HealthReportEvent) event;
                    // Health reports are not logged
                    break;
                    
                case NODE_ORPHANED:
                    NodeOrphanedEvent e7 = (NodeOrphanedEvent) event;
                    log(String.format("[EVENT] 💀 %s (tier %d) → ORPHANED! No parent found.",
                        e7.getNodeId(), e7.getTier()));
                    break;
                    
                default:
                    log("[EVENT] Unknown event: " + event.getType());
            }
        }
    }
    
    /**
     * Places a new node one tier below whatever root.findSpotForJoiner returns: a spot at tier 2
     * yields a joiner at tier 3. The node gets the spot as its constructor parent and is added
     * through spot.addChild before it is registered in allNodes and allNodesList.
     */
    private void addRandomNode() {
        String nodeId = "N" + nodeCounter.incrementAndGet();
        SelfHealingLatticeNode spot = root.findSpotForJoiner();
        
        if (spot == null) {
            log("[ERROR] No spot available for " + nodeId);
            return;
        }
        
        SelfHealingLatticeNode newNode = new SelfHealingLatticeNode(nodeId, spot.getTier() + 1, spot);
        spot.addChild(newNode);
        allNodes.put(nodeId, newNode);
        allNodesList.add(newNode);
        
        log("[ADD] " + nodeId + " joined at tier " + newNode.getTier() + " under " + spot.getNodeId());
        updateUI();
    }
    
    /**
     * Picks uniformly among every registered node except HOST and detaches it from its parent with
     * removeChild. Only the dropped node leaves allNodes and allNodesList; its descendants stay
     * registered.
     */
    private void dropRandomNode() {
        List<SelfHealingLatticeNode> droppable = new ArrayList<>();
        for (SelfHealingLatticeNode n : allNodesList) {
            if (!n.getNodeId().equals("HOST")) {
                droppable.add(n);
            }
        }
        
        if (droppable.isEmpty()) {
            log("[ERROR] No nodes to drop");
            return;
        }
        
        SelfHealingLatticeNode toDrop = droppable.get(random.nextInt(droppable.size()));
        String nodeId = toDrop.getNodeId();
        // Read before removeChild runs so the log reports how many children the node had when it
        // was dropped.
        int childCount = toDrop.getChildren().size();
        
        // Remove from parent
        if (toDrop.getParent() != null) {
            toDrop.getParent().removeChild(nodeId);
        }
        
        allNodes.remove(nodeId);
        allNodesList.remove(toDrop);
        
        log("[DROP] " + nodeId + " dropped! " + childCount + " children healed.");
        updateUI();
    }
    
    /**
     * An orphan is any registered non-HOST node whose parent is null. All orphans are collected
     * first, then each is offered to root.findSpotForJoiner in turn. One that finds no spot is
     * still logged as healing but stays unattached and can be tried again on a later press.
     */
    private void healAllOrphans() {
        List<SelfHealingLatticeNode> orphans = new ArrayList<>();
        for (SelfHealingLatticeNode n : allNodesList) {
            if (n.getParent() == null && !n.getNodeId().equals("HOST")) {
                orphans.add(n);
            }
        }
        
        if (orphans.isEmpty()) {
            log("[HEAL] No orphans to heal");
            return;
        }
        
        for (SelfHealingLatticeNode orphan : orphans) {
            log("[HEAL] Healing " + orphan.getNodeId());
            SelfHealingLatticeNode spot = root.findSpotForJoiner();
            if (spot != null) {
                spot.addChild(orphan);
                log("[HEAL] " + orphan.getNodeId() + " → " + spot.getNodeId());
            }
        }
        updateUI();
    }
    
    /**
     * Groups active nodes by tier in a TreeMap, then draws edges before nodes so the circles cover
     * the line ends. Inactive nodes are neither placed nor drawn, and an edge is drawn only from
     * an active node that has a parent.
     */
    private void drawLattice(Graphics g) {
        Graphics2D g2d = (Graphics2D) g;
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        
        if (allNodes.isEmpty()) return;
        
        // Build tier map
        Map<Integer, List<SelfHealingLatticeNode>> tierMap = new TreeMap<>();
        for (SelfHealingLatticeNode node : allNodesList) {
            if (!node.isActive()) continue;
            tierMap.computeIfAbsent(node.getTier(), k -> new ArrayList<>()).add(node);
        }
        
        // Calculate positions
        int width = latticePanel.getWidth();
        int height = latticePanel.getHeight();
        // orElse(0) covers a map with no active nodes.
        int maxTier = tierMap.keySet().stream().max(Integer::compare).orElse(0);
        // Splits the height into maxTier + 2 bands so there is room below the deepest tier: height
        // 600 with maxTier 2 gives 150-pixel bands.
        int tierHeight = height / (maxTier + 2);
        int startY = 50;
        
        // Draw connections first (so they're behind nodes)
        g2d.setStroke(new BasicStroke(2));
        for (SelfHealingLatticeNode node : allNodesList) {
            if (!node.isActive() || node.getParent() == null) continue;
            
            Point childPos = getNodePosition(node, tierMap, width, startY, tierHeight);
            Point parentPos = getNodePosition(node.getParent(), tierMap, width, startY, tierHeight);
            
            // Line color based on quality
            if (node.getConnectionQuality() < 0.3) {
                g2d.setColor(new Color(255, 100, 100, 150)); // red
            } else if (node.getConnectionQuality() < 0.6) {
                g2d.setColor(new Color(255, 200, 100, 150)); // orange
            } else {
                g2d.setColor(new Color(100, 255, 100, 150)); // green
            }
            
            // The colour chosen above follows the child's quality: under 0.3 red, 0.3 to under 0.6
            // orange, 0.6 and up green, each at alpha 150 so crossing lines stay visible.
            g2d.drawLine(parentPos.x, parentPos.y, childPos.x, childPos.y);
        }
        
        // Draw nodes
        for (SelfHealingLatticeNode node : allNodesList) {
            if (!node.isActive()) continue;
            
            Point pos = getNodePosition(node, tierMap, width, startY, tierHeight);
            int radius = 20;
            
            // Node color based on role
            if (node.getNodeId().equals("HOST")) {
                g2d.setColor(Color.RED);
                g2d.fillOval(pos.x - radius, pos.y - radius, radius * 2, radius * 2);
            } else {
                float quality = (float) node.getConnectionQuality();
                // Green maps quality 0 to 0.5 and quality 1 to 1.0, so quality 0.4 gives 0.7. The
                // float Color constructor throws IllegalArgumentException if a quality outside 0
                // to 1 pushes a channel out of range.
                Color nodeColor = new Color(0.2f, 0.5f + quality * 0.5f, 0.8f);
                g2d.setColor(nodeColor);
                g2d.fillOval(pos.x - radius, pos.y - radius, radius * 2, radius * 2);
            }
            
            // Node border
            g2d.setColor(Color.WHITE);
            g2d.drawOval(pos.x - radius, pos.y - radius, radius * 2, radius * 2);
            
            // Node label
            Font smallFont = new Font("Monospaced", Font.BOLD, 10);
            g2d.setFont(smallFont);
            // Ids longer than six characters are cut to their first six.
            String label = node.getNodeId().length() > 6 ? 
                node.getNodeId().substring(0, 6) : node.getNodeId();
            g2d.drawString(label, pos.x - 15, pos.y - 12);
            
            // Quality indicator
            String qualityStr = String.format("%.0f%%", node.getConnectionQuality() * 100);
            g2d.setFont(new Font("Monospaced", Font.PLAIN, 8));
            // The percentage built above rounds quality times 100 to a whole number, so 0.456
            // prints as 46%, and sits just below the circle.
            g2d.drawString(qualityStr, pos.x - 12, pos.y + 25);
            
            // Child count
            g2d.drawString(node.getChildCount() + "/10", pos.x + 12, pos.y - 12);
        }
    }
    
    /**
     * Spreads a tier's nodes evenly across the width. x is width / (count + 1) * (index + 1) with
     * the integer division done first, so width 800 and three nodes give 200, 400 and 600. y is
     * startY + tier * tierHeight. The node must be listed in tierMap under its own tier; an absent
     * node gets index -1 and x 0.
     */
    private Point getNodePosition(SelfHealingLatticeNode node, 
                                  Map<Integer, List<SelfHealingLatticeNode>> tierMap,
                                  int width, int startY, int tierHeight) {
        int tier = node.getTier();
        List<SelfHealingLatticeNode> nodesAtTier = tierMap.get(tier);
        int index = nodesAtTier.indexOf(node);
        int count = nodesAtTier.size();
        
        int x = width / (count + 1) * (index + 1);
        int y = startY + tier * tierHeight;
        
        return new Point(x, y);
    }
    
    /**
     * Callable from any thread; the label update and repaint are applied on the event dispatch
     * thread.
     */
    private void updateUI() {
        SwingUtilities.invokeLater(() -> {
            statsLabel.setText("Nodes: " + allNodesList.size());
            latticePanel.repaint();
        });
    }
    
    /**
     * The Swing Timer fires on the event dispatch thread every second, so changes made outside the
     * button handlers still reach the screen.
     */
    private void startUITimer() {
        updateUITimer = new Timer(1000, e -> updateUI());
        updateUITimer.start();
    }
    
    /**
     * Callable from the scheduler thread as well as the event dispatch thread, since formatting
     * and appending happen in the queued runnable. The timestamp is taken when that runnable runs,
     * not when log was called. Moving the caret to the end keeps the newest line in view.
     */
    private void log(String message) {
        SwingUtilities.invokeLater(() -> {
            String timestamp = new SimpleDateFormat("HH:mm:ss.SSS").format(new Date());
            logArea.append(String.format("[%s] %s%n", timestamp, message));
            logArea.setCaretPosition(logArea.getDocument().getLength());
        });
    }
    
    /**
     * The cross-platform look and feel is set before any component exists so the whole frame uses
     * it; on failure the stack trace is printed and the current look is kept.
     */
    public static void main(String[] args) {
        SwingUtilities.invokeLater(() -> {
            try {
                UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
            } catch (Exception e) {
                e.printStackTrace();
            }
            new LatticeSimulator();
        });
    }
}
