/*
 * Polls the host's network interfaces on a daemon thread and runs registered callbacks when the
 * snapshot changes. A snapshot is the set of up, non-loopback interface names, their
 * non-link-local addresses, and whether any such interface exists. startMonitoring records a
 * baseline; after each interval a fresh snapshot is compared with it, and the baseline is replaced
 * only when a change is seen. hasNetworkChanged makes one comparison against the stored baseline
 * without updating it.
 */
package anne.tor;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

public class NetworkChangeDetector {
    /**
     * Written by the monitor thread and read by hasNetworkChanged callers; null until
     * startMonitoring takes a baseline.
     */
    private final AtomicReference<NetworkState> lastState = new AtomicReference<>();
    /**
     * Volatile so that the write in stopMonitoring is seen by the polling loop.
     */
    private volatile boolean running = false;
    private Thread monitorThread;
    private List<Runnable> listeners = new ArrayList<>();

    private static class NetworkState {
        final Set<String> interfaceNames;
        final Set<String> ipAddresses;
        final boolean hasActiveInterface;

        /**
         * Loopback and down interfaces are skipped, and link-local addresses are dropped, so a
         * change only in an fe80:: address is not seen. Throws if the interfaces cannot be listed.
         */
        NetworkState() throws Exception {
            Set<String> names = new HashSet<>();
            Set<String> ips = new HashSet<>();
            boolean active = false;

            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface ni = interfaces.nextElement();
                if (!ni.isLoopback() && ni.isUp()) {
                    names.add(ni.getName());
                    active = true;
                    Enumeration<InetAddress> addresses = ni.getInetAddresses();
                    while (addresses.hasMoreElements()) {
                        InetAddress addr = addresses.nextElement();
                        if (!addr.isLinkLocalAddress()) {
                            ips.add(addr.getHostAddress());
                        }
                    }
                }
            }
            this.interfaceNames = names;
            this.ipAddresses = ips;
            this.hasActiveInterface = active;
        }

        boolean hasChanged(NetworkState newState) {
            return !this.interfaceNames.equals(newState.interfaceNames) ||
                    !this.ipAddresses.equals(newState.ipAddresses) ||
                    this.hasActiveInterface != newState.hasActiveInterface;
        }
    }

    public void startMonitoring(int checkIntervalMs) {
        // A second call while the thread is alive does nothing, even with a different interval.
        if (monitorThread != null && monitorThread.isAlive()) {
            return;
        }

        // If the baseline cannot be taken, the error is printed and no thread starts.
        try {
            lastState.set(new NetworkState());
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        running = true;
        monitorThread = new Thread(() -> {
            while (running) {
                try {
                    // Sleeps before checking, so the first comparison comes one interval after the
                    // baseline.
                    Thread.sleep(checkIntervalMs);

                    NetworkState currentState = new NetworkState();
                    NetworkState previous = lastState.get();

                    if (previous.hasChanged(currentState)) {
                        System.out.println("[Network] Change detected!");
                        System.out.println("  Previous interfaces: " + previous.interfaceNames);
                        System.out.println("  Current interfaces: " + currentState.interfaceNames);
                        System.out.println("  Previous IPs: " + previous.ipAddresses);
                        System.out.println("  Current IPs: " + currentState.ipAddresses);

                        // Notify listeners
                        for (Runnable listener : listeners) {
                            // An exception from one listener is printed and does not stop the
                            // others.
                            try {
                                listener.run();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // The baseline moves only after every listener has run, so a listener
                        // calling hasNetworkChanged still sees true.
                        lastState.set(currentState);
                    }
                } catch (InterruptedException e) {
                    // An interrupt from stopMonitoring ends the loop even mid-sleep. Other
                    // exceptions are printed and polling continues.
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, "NetworkMonitor");

        monitorThread.setDaemon(true);
        monitorThread.start();
    }

    public void stopMonitoring() {
        running = false;
        if (monitorThread != null) {
            monitorThread.interrupt();
        }
    }

    /**
     * Plain ArrayList, iterated by the monitor thread without locking.
     */
    public void addListener(Runnable callback) {
        listeners.add(callback);
    }

    /**
     * Returns false when a snapshot fails, and also before monitoring starts, when the null
     * baseline makes the comparison throw.
     */
    public boolean hasNetworkChanged() {
        try {
            NetworkState current = new NetworkState();
            return lastState.get().hasChanged(current);
        } catch (Exception e) {
            return false;
        }
    }
}
