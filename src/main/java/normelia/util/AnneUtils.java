/*
 * Network-wide text settings the node sets once at start (ANNE.loadANNODE): the prefix printed
 * before account addresses, further prefixes that addresses may be read with, and the suffix of
 * amounts, kept for the network's value formatting.
 */
package normelia.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AnneUtils {

    private static volatile String addressPrefix = "A";
    private static final List<String> addressPrefixes = new CopyOnWriteArrayList<>(List.of("A"));
    private static volatile String valueSuffix = "ANNE";

    private AnneUtils() {}

    /** The prefix printed before addresses; it is also read. */
    public static void setAddressPrefix(String prefix) {
        addressPrefix = prefix;
        addAddressPrefix(prefix);
    }

    /** One more prefix that addresses are read with. */
    public static void addAddressPrefix(String prefix) {
        if (prefix != null && !prefix.isEmpty() && !addressPrefixes.contains(prefix)) {
            addressPrefixes.add(prefix);
        }
    }

    public static void setValueSuffix(String suffix) {
        valueSuffix = suffix;
    }

    public static String getAddressPrefix() {
        return addressPrefix;
    }

    public static List<String> getAddressPrefixes() {
        return addressPrefixes;
    }
}
