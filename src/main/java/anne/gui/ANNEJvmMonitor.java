/*
 * Shows a live view of this JVM's heap and non-heap use, garbage-collection totals and rate,
 * uptime, threads and memory pools in a Swing window. Once the window opens, a daemon thread calls
 * updateAll every two seconds. updateAll reads the platform MXBeans on that thread and hands the
 * finished values to the event thread with invokeLater. Buttons run a grouped thread listing, a
 * verbose deadlock check, a forced GC with an immediate refresh, and a clipboard copy of the pool
 * table. Closing the window stops the sampler, and showMonitor keeps at most one displayable
 * window.
 */
package anne.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

/**
 * Live JVM monitor for ANNE: heap, non-heap, GC, threads and memory pools.
 */
public class ANNEJvmMonitor extends JFrame {

    /**
     * The MXBeans are fetched once when the class loads and are shared by every window, so the
     * collector and pool lists stay fixed from that point on.
     */
    private static final MemoryMXBean     MEMORY_MX  = ManagementFactory.getMemoryMXBean();
    private static final ThreadMXBean     THREAD_MX  = ManagementFactory.getThreadMXBean();
    private static final RuntimeMXBean    RUNTIME_MX = ManagementFactory.getRuntimeMXBean();
    private static final List<GarbageCollectorMXBean> GC_MX = ManagementFactory.getGarbageCollectorMXBeans();
    private static final List<MemoryPoolMXBean>       POOL_MX = ManagementFactory.getMemoryPoolMXBeans();

    // --- Summary labels ---
    private final JLabel       heapText     = new JLabel();
    /**
     * Holds heap use as a whole percent from 0 to 100, which updateAll sets.
     */
    private final JProgressBar heapBar      = new JProgressBar(0, 100);
    private final JLabel       nonHeapText  = new JLabel();
    private final JLabel       threadCount  = new JLabel();
    private final JLabel       peakThreads  = new JLabel();
    /**
     * Shows the dash until the first deadlock check posts either "none" or a count.
     */
    private final JLabel       deadlockLabel= new JLabel("—");
    private final JLabel       gcText       = new JLabel();
    private final JLabel       gcRateText   = new JLabel();
    private final JLabel       uptimeText   = new JLabel();

    // --- Lower detail ---
    private final JTextArea    poolArea     = new JTextArea(10, 60);
    private final JTextArea    threadArea   = new JTextArea(14, 60);
    private final JTextArea    flagsArea    = new JTextArea(2, 60);

    /**
     * Guards the sampler so that only one thread runs per open/close cycle; startSampler flips it
     * from false to true and stopSampler clears it.
     */
    private final AtomicBoolean running     = new AtomicBoolean(false);
    private Thread sampler;

    // GC rate tracking — sampled every 2 s, compare to last sample
    private long lastGcCount = -1;
    /**
     * A value of -1 means no sample has been taken yet, so updateAll reports a baseline instead of
     * a rate; every call overwrites all three.
     */
    private long lastGcTime  = -1;
    private long lastGcSampleMs = -1;
    private final Object gcLock = new Object();

    /**
     * Read and written only inside showMonitor's event-thread task.
     */
    private static ANNEJvmMonitor INSTANCE;

    public ANNEJvmMonitor() {
        super("ANNE JVM Monitor");
        // DISPOSE_ON_CLOSE makes closing fire windowClosed, and that event is what stops the
        // sampler.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setLayout(new BorderLayout(6, 6));
        add(buildMemoryPanel(), BorderLayout.NORTH);
        add(buildThreadPanel(),  BorderLayout.CENTER);
        add(buildBottomPanel(), BorderLayout.SOUTH);
        setSize(920, 780);
        setLocationRelativeTo(null);
        addWindowListener(new WindowAdapter() {
            // Sampling starts only when the window is first shown, so a frame that is built but
            // never shown starts no thread.
            @Override public void windowOpened(WindowEvent e) { startSampler(); }
            @Override public void windowClosed(WindowEvent e) { stopSampler(); }
        });
    }

    // -------------------- Panels --------------------

    private JPanel buildMemoryPanel() {
        JPanel p = new JPanel(new GridBagLayout());
        p.setBorder(new TitledBorder("Memory"));
        heapBar.setStringPainted(true);
        heapBar.setPreferredSize(new Dimension(300, 18));

        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(2, 6, 2, 6);
        c.anchor = GridBagConstraints.WEST;

        c.gridx = 0; c.gridy = 0; p.add(new JLabel("Heap:"), c);
        c.gridx = 1; p.add(heapBar, c);
        c.gridx = 2; p.add(heapText, c);

        c.gridx = 0; c.gridy = 1; p.add(new JLabel("Non-heap:"), c);
        // gridwidth spans the text over the bar and text columns; it is reset to 1 so the next
        // row's caption stays in column 0.
        c.gridx = 1; c.gridwidth = 2; p.add(nonHeapText, c); c.gridwidth = 1;

        c.gridx = 0; c.gridy = 2; p.add(new JLabel("GC totals:"), c);
        c.gridx = 1; c.gridwidth = 2; p.add(gcText, c); c.gridwidth = 1;

        c.gridx = 0; c.gridy = 3; p.add(new JLabel("GC rate:"), c);
        c.gridx = 1; c.gridwidth = 2; p.add(gcRateText, c); c.gridwidth = 1;

        c.gridx = 0; c.gridy = 4; p.add(new JLabel("Uptime:"), c);
        c.gridx = 1; c.gridwidth = 2; p.add(uptimeText, c);

        return p;
    }

    private JPanel buildThreadPanel() {
        JPanel p = new JPanel(new BorderLayout(4, 4));
        p.setBorder(new TitledBorder("Threads"));

        JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT, 12, 2));
        top.add(new JLabel("Live:")); top.add(threadCount);
        top.add(new JLabel("   Peak:")); top.add(peakThreads);
        top.add(new JLabel("   Deadlock:")); top.add(deadlockLabel);
        p.add(top, BorderLayout.NORTH);

        threadArea.setEditable(false);
        threadArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 11));
        p.add(new JScrollPane(threadArea), BorderLayout.CENTER);

        JButton refreshThreads = new JButton("Dump Threads");
        refreshThreads.addActionListener(e -> dumpThreads());
        JButton checkDeadlock = new JButton("Find Deadlock");
        // Passing true makes a found deadlock fill the thread area and raise a dialog; the sampler
        // passes false and only updates the label.
        checkDeadlock.addActionListener(e -> checkDeadlock(true));

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 2));
        buttons.add(refreshThreads); buttons.add(checkDeadlock);
        p.add(buttons, BorderLayout.SOUTH);
        return p;
    }

    private JPanel buildBottomPanel() {
        JPanel p = new JPanel(new BorderLayout(4, 4));
        p.setBorder(new TitledBorder("Memory Pools"));
        poolArea.setEditable(false);
        poolArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 11));
        flagsArea.setEditable(false);
        flagsArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 10));
        // Matching the panel background makes the read-only flags line look like a label.
        flagsArea.setBackground(p.getBackground());

        JPanel stack = new JPanel(new BorderLayout(4, 4));
        stack.add(new JScrollPane(poolArea), BorderLayout.CENTER);
        stack.add(new JScrollPane(flagsArea), BorderLayout.SOUTH);
        p.add(stack, BorderLayout.CENTER);

        JButton forceGc = new JButton("Force GC");
        // This runs on the event thread, so the refresh reads the MXBeans there and also moves the
        // GC-rate baseline, which shortens the next sampled interval.
        forceGc.addActionListener(e -> { System.gc(); updateAll(); });
        JButton copyPools = new JButton("Copy Pools");
        copyPools.addActionListener(e -> {
            StringSelection sel =
                new StringSelection(poolArea.getText());
            // The selection is passed as its own clipboard owner.
            Toolkit.getDefaultToolkit().getSystemClipboard()
                .setContents(sel, sel);
        });
        JPanel btn = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 2));
        btn.add(forceGc); btn.add(copyPools);
        p.add(btn, BorderLayout.SOUTH);
        return p;
    }

    // -------------------- Sampler --------------------

    private void startSampler() {
        // Returns at once if a sampler is already running, for example on a repeated windowOpened.
        if (!running.compareAndSet(false, true)) return;
        sampler = new Thread(() -> {
            while (running.get()) {
                // A failure in one sample is dropped so the loop keeps going; the 2000 ms sleep
                // sets both the sample period and the interval the GC rate is measured over.
                try { updateAll(); } catch (Throwable ignored) {}
                // An interrupt from stopSampler ends the thread even while it sleeps.
                try { Thread.sleep(2000); } catch (InterruptedException e) { return; }
            }
        }, "ANNE-JvmMonitor-Sampler");
        // Marked as a daemon so that an open monitor never keeps the JVM alive.
        sampler.setDaemon(true);
        sampler.start();
    }

    private void stopSampler() {
        // The flag is cleared first, so the loop still exits at its next check if the interrupt
        // arrives outside the sleep.
        running.set(false);
        if (sampler != null) sampler.interrupt();
    }

    /**
     * Gathers every value on the calling thread and posts one invokeLater task that only sets
     * widget text. The deadlock check then posts its own task, so the deadlock label updates after
     * the other fields.
     */
    private void updateAll() {
        MemoryUsage heap = MEMORY_MX.getHeapMemoryUsage();
        MemoryUsage nonHeap = MEMORY_MX.getNonHeapMemoryUsage();
        int live = THREAD_MX.getThreadCount();
        int peak = THREAD_MX.getPeakThreadCount();
        long upMs = RUNTIME_MX.getUptime();

        long gcCount = 0, gcTime = 0;
        StringBuilder gcSb = new StringBuilder();
        String rateStr;
        synchronized (gcLock) {
        for (GarbageCollectorMXBean gc : GC_MX) {
            long c = gc.getCollectionCount(), t = gc.getCollectionTime();
            // A negative count or time means the collector does not report it; such values stay
            // out of the totals and print as n/a.
            if (c >= 0) gcCount += c;
            if (t >= 0) gcTime  += t;
            gcSb.append(gc.getName()).append(": ")
                .append(c<0?"n/a":c).append(" runs, ")
                .append(t<0?"n/a":t).append(" ms   ");
        }
        long nowMs = System.currentTimeMillis();
        // The first sample only records a baseline.
        if (lastGcSampleMs < 0 || nowMs <= lastGcSampleMs) {
            rateStr = "(collecting baseline…)";
        } else {
            double dtSec    = (nowMs - lastGcSampleMs) / 1000.0;
            // Example: totals rising from 10 to 14 runs and from 120 to 150 ms over 2.0 s give
            // 2.00 runs/sec and 15.0 ms/sec.
            double runRate  = (gcCount - lastGcCount) / dtSec;
            double msRate   = (gcTime  - lastGcTime)  / dtSec;
            rateStr = String.format("%.2f runs/sec, %.1f ms/sec spent in GC", runRate, msRate);
        }
        lastGcCount = gcCount;
        lastGcTime  = gcTime;
        lastGcSampleMs = nowMs;
        }
        String poolDump = buildPoolDump();

        long heapMax = heap.getMax();
        // Example: 600 MB used of a 1000 MB max gives 60; an undefined max (-1) shows 0 and avoids
        // dividing by it.
        int pct = heapMax > 0 ? (int)(heap.getUsed() * 100 / heapMax) : 0;
        String gcLine  = gcSb.toString();
        String gcRateLine = rateStr;
        // These are copied into final locals so the lambda can capture them.
        long fHeapMax = heapMax;
        SwingUtilities.invokeLater(() -> {
            heapBar.setValue(pct);
            heapBar.setString(pct + "%");
            // The bar is green up to 65 percent, orange above 65 and red above 85.
            heapBar.setForeground(pct > 85 ? Color.RED : pct > 65 ? Color.ORANGE : new Color(0x2E8B57));
            heapText.setText(String.format("%s / %s  (max %s)",
                mb(heap.getUsed()), mb(heap.getCommitted()), mb(fHeapMax)));
            nonHeapText.setText(String.format("%s used  %s", mb(nonHeap.getUsed()), capSuffix(nonHeap)));
            gcText.setText(gcLine);
            gcRateText.setText(gcRateLine);
            uptimeText.setText(formatUptime(upMs));
            threadCount.setText(String.valueOf(live));
            peakThreads.setText(String.valueOf(peak));
            poolArea.setText(poolDump);
            flagsArea.setText("Flags: " + String.join(" ", RUNTIME_MX.getInputArguments()));
        });

        // Deadlock check runs on every sample
        checkDeadlock(false);
    }

    /**
     * Builds one row per pool: the name padded to 34 characters, the used size in MB, and either
     * the percent of max or "(unbounded)".
     */
    private String buildPoolDump() {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("%-34s %12s   %s%n", "Pool", "Used", "Cap"));
        sb.append("-".repeat(70)).append('\n');
        for (MemoryPoolMXBean pool : POOL_MX) {
            MemoryUsage u = pool.getUsage();
            // A pool that is no longer valid reports null usage and is skipped.
            if (u == null) continue;
            long used = u.getUsed();
            long max  = u.getMax();
            String capStr;
            // Max is -1 when it is undefined; zero takes the same branch, which keeps the division
            // below away from zero.
            if (max <= 0) {
                capStr = "(unbounded)";
            } else {
                int pct = (int)(used * 100 / max);
                // Example: 900 MB used of 1000 MB is 90 percent and gets the high marker, and
                // exactly 85 gets it too.
                String warn = pct >= 85 ? "  <-- high" : "";
                capStr = String.format("%d%% of %s%s", pct, mb(max), warn);
            }
            sb.append(String.format("%-34s %12s   %s%n",
                pool.getName(), mb(used), capStr));
        }
        sb.append('\n');
        sb.append("Note: 'committed' is not a cap. Only 'max' is.\n");
        sb.append("      Unbounded pools grow as needed, limited only by native memory.\n");
        return sb.toString();
    }

    private static String capSuffix(MemoryUsage u) {
        long max = u.getMax();
        // Follows the same rule as the pool table: without a positive max there is no percentage.
        if (max <= 0) return "  (unbounded)";
        return String.format("(%d%% of %s)", (int)(u.getUsed()*100/max), mb(max));
    }

    private void checkDeadlock(boolean verbose) {
        long[] deadlocked;
        // If the JVM cannot run the check, the method returns and the label keeps its last text.
        try { deadlocked = THREAD_MX.findDeadlockedThreads(); }
        catch (Throwable t) { return; }
        // The bean returns null when no threads are deadlocked.
        if (deadlocked == null || deadlocked.length == 0) {
            SwingUtilities.invokeLater(() -> {
                deadlockLabel.setText("none");
                deadlockLabel.setForeground(new Color(0x2E8B57));
            });
            return;
        }
        // Each entry carries up to 20 stack frames.
        ThreadInfo[] infos = THREAD_MX.getThreadInfo(deadlocked, 20);
        StringBuilder sb = new StringBuilder();
        for (ThreadInfo ti : infos) sb.append(ti).append("\n\n");
        SwingUtilities.invokeLater(() -> {
            deadlockLabel.setText(deadlocked.length + " FOUND");
            deadlockLabel.setForeground(Color.RED);
            if (verbose) {
                threadArea.setText(sb.toString());
                // Shown only on the button path, after the deadlock dump has replaced the thread
                // area.
                JOptionPane.showMessageDialog(ANNEJvmMonitor.this,
                    "Deadlock detected! See thread dump.", "Deadlock", JOptionPane.ERROR_MESSAGE);
            }
        });
    }

    /**
     * Runs on the event thread from its button, so it writes the text area directly.
     */
    private void dumpThreads() {
        // Lock and synchronizer details are not requested; only names and states are used.
        ThreadInfo[] infos = THREAD_MX.dumpAllThreads(false, false);
        Map<String, Integer> byPrefix = new TreeMap<>();
        Map<String, Integer> byState  = new TreeMap<>();
        for (ThreadInfo ti : infos) {
            String name = ti.getThreadName();
            String prefix = name;
            int cut = name.length();
            // The prefix is the name up to the first dash or space, so "ANNE-JvmMonitor-Sampler"
            // gives "ANNE" and "Reference Handler" gives "Reference". A name with no separator, or
            // one that starts with a separator, counts under its full name.
            int dash = name.indexOf('-');
            int space = name.indexOf(' ');
            if (dash >= 0 && dash < cut) cut = dash;
            if (space >= 0 && space < cut) cut = space;
            if (cut > 0 && cut < name.length()) prefix = name.substring(0, cut);
            byPrefix.merge(prefix, 1, Integer::sum);
            byState.merge(ti.getThreadState().name(), 1, Integer::sum);
        }
        StringBuilder sb = new StringBuilder();
        sb.append("By prefix:\n");
        // Sorted by count, highest first; the stream sort is stable, so equal counts keep the
        // TreeMap's alphabetical order.
        byPrefix.entrySet().stream()
            .sorted((a,b) -> Integer.compare(b.getValue(), a.getValue()))
            .forEach(e -> sb.append(String.format("  %-24s %d%n", e.getKey(), e.getValue())));
        sb.append("\nBy state:\n");
        byState.forEach((k,v) -> sb.append(String.format("  %-24s %d%n", k, v)));
        sb.append("\nAll threads (").append(infos.length).append("):\n");
        for (ThreadInfo ti : infos)
            sb.append(String.format("  %-50s [%s]%n", ti.getThreadName(), ti.getThreadState()));
        threadArea.setText(sb.toString());
        // Scrolls back to the top after the text is replaced.
        threadArea.setCaretPosition(0);
    }

    private static String mb(long bytes) {
        if (bytes < 0) return "n/a";
        // Divides by 1,048,576, so 1,572,864 bytes prints as 1.50 MB; negative (undefined) sizes
        // print as n/a.
        return String.format("%.2f MB", bytes / (1024.0*1024.0));
    }

    private static String formatUptime(long ms) {
        // Example: 3,725,000 ms is 3725 s and shows as 1h 02m 05s; hours are never folded into
        // days.
        long s = ms / 1000;
        long h = s / 3600; s %= 3600;
        long m = s / 60;   s %= 60;
        return String.format("%dh %02dm %02ds", h, m, s);
    }

    // -------------------- Singleton launcher --------------------

    public static void showMonitor() {
        // Every access to INSTANCE happens on the event thread.
        SwingUtilities.invokeLater(() -> {
            // A disposed window is no longer displayable, so closing the monitor and calling again
            // builds a fresh one.
            if (INSTANCE != null && INSTANCE.isDisplayable()) {
                INSTANCE.toFront(); INSTANCE.requestFocus();
            } else {
                INSTANCE = new ANNEJvmMonitor();
                INSTANCE.setVisible(true);
            }
        });
    }
}
