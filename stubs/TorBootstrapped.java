/*
 * Stand-in for Tor's bootstrap, for nodes on one machine that reaches no Tor network. A node sends
 * to its peers only once ANNE.bTOR_IS_BOOTSTRAPPED is set, which EmbedTor does when tor has
 * bootstrapped; tor is not launched from this source. This start class marks Tor as bootstrapped,
 * then starts the node exactly as the jar's start, anne.Annode.main, does, with the same arguments.
 * Peer traffic then goes to node.TOR_SOCKS_PORT, where stubs/OnionSocks5.java stands in for Tor.
 *
 * Run with the JDK's source launcher, from the project folder, with the jar on the class path:
 *   java -cp target/anne-node.jar stubs/TorBootstrapped.java --headless [options of the jar]
 */
public class TorBootstrapped {

  public static void main(String[] args) {
    anne.ANNE.bTOR_IS_BOOTSTRAPPED = true;
    anne.Annode.main(args);
  }
}
