/*
 * Stand-in for Tor's SOCKS port, for running several nodes on one machine that reaches no Tor
 * network. It is a small SOCKS5 proxy (no authentication, CONNECT only) that maps an onion name to
 * the P2P port of a local node and connects there on 127.0.0.1; any other name is refused. The
 * node's own ANNE.sendViaTor talks to it exactly as to Tor.
 *
 * Run with the JDK's source launcher, from the project folder:
 *   java stubs/OnionSocks5.java <socksPort> <onion>=<p2pPort> [<onion>=<p2pPort> ...]
 * socksPort is the nodes' node.TOR_SOCKS_PORT; each onion is a node's onion name (with or without
 * ".onion") and p2pPort its P2P.Port.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class OnionSocks5 {

  private static final Map<String, Integer> PORTS = new HashMap<>();

  public static void main(String[] args) throws IOException {
    if (args.length < 1) {
      System.err.println("usage: java stubs/OnionSocks5.java <socksPort> <onion>=<p2pPort> ...");
      System.exit(2);
    }
    for (int i = 1; i < args.length; i++) {
      int eq = args[i].lastIndexOf('=');
      PORTS.put(name(args[i].substring(0, eq)), Integer.parseInt(args[i].substring(eq + 1)));
    }
    try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress())) {
      System.out.println("OnionSocks5 listening on " + server.getLocalPort() + " for " + PORTS);
      while (true) {
        Socket client = server.accept();
        new Thread(() -> serve(client)).start();
      }
    }
  }

  private static String name(String host) {
    String h = host.trim().toLowerCase(Locale.ROOT);
    return h.endsWith(".onion") ? h.substring(0, h.length() - 6) : h;
  }

  private static void serve(Socket client) {
    try (Socket c = client) {
      DataInputStream in = new DataInputStream(c.getInputStream());
      OutputStream out = c.getOutputStream();
      if (in.readUnsignedByte() != 5) {
        return;
      }
      byte[] methods = new byte[in.readUnsignedByte()];
      in.readFully(methods);
      boolean noAuth = false;
      for (byte m : methods) {
        noAuth |= m == 0;
      }
      out.write(new byte[] {5, (byte) (noAuth ? 0 : 0xFF)});
      if (!noAuth) {
        return;
      }
      int ver = in.readUnsignedByte();
      int cmd = in.readUnsignedByte();
      in.readUnsignedByte();
      int atyp = in.readUnsignedByte();
      String host;
      if (atyp == 3) {
        byte[] h = new byte[in.readUnsignedByte()];
        in.readFully(h);
        host = new String(h, StandardCharsets.US_ASCII);
      } else {
        byte[] a = new byte[atyp == 4 ? 16 : 4];
        in.readFully(a);
        host = InetAddress.getByAddress(a).getHostAddress();
      }
      in.readUnsignedShort();
      Integer port = PORTS.get(name(host));
      if (ver != 5 || cmd != 1 || port == null) {
        reply(out, cmd != 1 ? 7 : 4);
        return;
      }
      Socket target;
      try {
        target = new Socket(InetAddress.getLoopbackAddress(), port);
      } catch (IOException e) {
        reply(out, 5);
        return;
      }
      try (Socket t = target) {
        reply(out, 0);
        Thread back = new Thread(() -> pipe(t, c));
        back.start();
        pipe(c, t);
        back.join();
      }
    } catch (IOException | InterruptedException e) {
      // the client or the node went away; the connection is simply closed
    }
  }

  private static void reply(OutputStream out, int code) throws IOException {
    out.write(new byte[] {5, (byte) code, 0, 1, 0, 0, 0, 0, 0, 0});
    out.flush();
  }

  private static void pipe(Socket from, Socket to) {
    byte[] buf = new byte[8192];
    try {
      InputStream in = from.getInputStream();
      OutputStream out = to.getOutputStream();
      int n;
      while ((n = in.read(buf)) >= 0) {
        out.write(buf, 0, n);
        out.flush();
      }
      to.shutdownOutput();
    } catch (IOException e) {
      // one side closed; the other direction ends on its own
    }
  }
}
