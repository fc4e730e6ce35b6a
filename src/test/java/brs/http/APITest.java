package brs.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import anne.Block;
import anne.GHOSTNET.EmbedYtDlp;
import anne.http.PropsDoc;
import anne.http.queries.GetAsset;
import anne.net.NetworkParametersBase;
import anne.props.Props;
import anne.utils.exceptions.AE_HTTP;

import brs.Account;
import brs.Generator;
import brs.Transaction;
import brs.props.PropertyServiceImpl;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The API's web server answering /api with routes registered the way the network parameters do. */
class APITest {

  private static final HttpClient client = HttpClient.newHttpClient();
  private static API api;
  private static int port;

  /** Registers, after the base route, two of the node's own handlers, as NetworkParametersAnneBase does. */
  static class TestNetwork extends NetworkParametersBase {
    @Override
    public void adjustAPIs(Map<String, APIServlet.HttpRequestHandler> apis, Generator generator, APIServlet servlet) {
      super.adjustAPIs(apis, generator, servlet);
      if (servlet.addRoute("propsDoc")) apis.put("propsDoc", new PropsDoc());
      if (servlet.addRoute("getAsset")) apis.put("getAsset", new GetAsset());
    }

    @Override
    public void init2() {
      throw new UnsupportedOperationException();
    }

    @Override
    public void getBlockRewardDistribution_GHOSTNET(Account account, int height, Block block) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void unconfirmedTransactionRemoved(Transaction transaction) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void transactionApplied(Transaction transaction) {
      throw new UnsupportedOperationException();
    }
  }

  static API start(int port, Properties settings) throws IOException {
    settings.setProperty(Props.API_SERVER.getName(), "true");
    settings.setProperty(Props.API_LISTEN.getName(), "127.0.0.1");
    settings.setProperty(Props.API_PORT.getName(), String.valueOf(port));
    settings.setProperty(Props.API_UI_DIR.getName(), Files.createTempDirectory("ui").toString());
    return new API(null, null, null, null, null, null, null, new PropertyServiceImpl(settings), null, null, null,
        null, null, null, new TestNetwork());
  }

  static int freePort() throws IOException {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  static JsonObject get(int port, String query) throws Exception {
    HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/api?" + query)).build();
    HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
    assertEquals(200, response.statusCode());
    return JsonParser.parseString(response.body()).getAsJsonObject();
  }

  @BeforeAll
  static void startApi() throws IOException {
    port = freePort();
    api = start(port, new Properties());
  }

  @AfterAll
  static void stopApi() {
    api.shutdown();
  }

  @Test
  void answersARegisteredHandlerOverHttp() throws Exception {
    JsonObject response = get(port, "requestType=propsDoc");
    assertTrue(response.getAsJsonArray("categories").size() > 0);
    assertTrue(response.has("requestProcessingTime"));
  }

  @Test
  void answersUnknownRequestsAndMissingParametersWithTheirErrors() throws Exception {
    assertEquals("Incorrect request", get(port, "requestType=noSuchRequest").get("errorDescription").getAsString());
    assertEquals("requestType parameter missing", get(port, "nid=1").get("errorDescription").getAsString());

    JsonObject missing = get(port, "requestType=getAsset");
    assertEquals(AE_HTTP.INCORRECT_PARAMETER, missing.get("errorCode").getAsInt());
    assertTrue(missing.get("errorDescription").getAsString().contains("nid"));
  }

  @Test
  void refusesWhatTheSettingsForbid() throws Exception {
    assertEquals(4, get(port, "requestType=propsDoc&extra=1").get("errorCode").getAsInt());
    assertEquals(JSONResponses.POST_REQUIRED, get(port, "requestType=broadcastTransaction"));

    Properties settings = new Properties();
    settings.setProperty(Props.API_FUNCTION_BL.getName(), "propsDoc");
    settings.setProperty(Props.API_ACCEPT_SURPLUS_PARAMS.getName(), "true");
    int otherPort = freePort();
    API other = start(otherPort, settings);
    try {
      assertEquals(JSONResponses.ERROR_INCORRECT_REQUEST, get(otherPort, "requestType=propsDoc"));
      assertEquals(AE_HTTP.INCORRECT_PARAMETER, get(otherPort, "requestType=getAsset&extra=1").get("errorCode").getAsInt());
    } finally {
      other.shutdown();
    }

    settings = new Properties();
    settings.setProperty(Props.API_ALLOWED.getName(), "10.0.0.0/8; 192.168.1.7");
    otherPort = freePort();
    other = start(otherPort, settings);
    try {
      assertEquals(JSONResponses.ERROR_NOT_ALLOWED, get(otherPort, "requestType=propsDoc"));
    } finally {
      other.shutdown();
    }
  }

  @Test
  void reencodesAnUploadedMp3OnTheGhostFileRoute(@TempDir Path dir) throws Exception {
    assumeTrue(EmbedYtDlp.hasFFMPEG(), "ffmpeg is not installed");
    Path mp3 = dir.resolve("tone.mp3");
    Process p = new ProcessBuilder("ffmpeg", "-loglevel", "error", "-f", "lavfi", "-i", "sine=frequency=440:duration=1",
        mp3.toString()).redirectErrorStream(true).start();
    assertTrue(p.waitFor(60, TimeUnit.SECONDS) && p.exitValue() == 0);

    ByteArrayOutputStream body = new ByteArrayOutputStream();
    body.write(("--b0undary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"tone.mp3\"\r\n"
        + "Content-Type: audio/mpeg\r\n\r\n").getBytes(StandardCharsets.UTF_8));
    body.write(Files.readAllBytes(mp3));
    body.write("\r\n--b0undary--\r\n".getBytes(StandardCharsets.UTF_8));
    HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/ghostfile/reencode"))
        .header("Content-Type", "multipart/form-data; boundary=b0undary")
        .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build();
    HttpResponse<byte[]> response = client.send(request, HttpResponse.BodyHandlers.ofByteArray());
    assertEquals(200, response.statusCode(), new String(response.body(), StandardCharsets.UTF_8));
    assertEquals("audio/webm", response.headers().firstValue("Content-Type").orElse(""));
    assertTrue(Arrays.equals(new byte[] {0x1A, 0x45, (byte) 0xDF, (byte) 0xA3}, Arrays.copyOf(response.body(), 4)));
  }

  static ByteBuffer stun(DatagramSocket client, int port, int type) throws IOException {
    ByteBuffer request = ByteBuffer.allocate(20).putShort((short) type).putShort((short) 0).putInt(0x2112A442)
        .put("0123456789ab".getBytes(StandardCharsets.US_ASCII));
    client.send(new DatagramPacket(request.array(), 20, InetAddress.getByName("::1"), port));
    DatagramPacket answer = new DatagramPacket(new byte[512], 512);
    client.receive(answer);
    return ByteBuffer.wrap(answer.getData(), 0, answer.getLength());
  }

  @Test
  void answersStunOverIpv6AndRefusesAllocateWithoutUsername() throws Exception {
    Properties settings = new Properties();
    settings.setProperty(Props.STUN_SERVLET.getName(), "true");
    int stunPort;
    try (DatagramSocket probe = new DatagramSocket(0)) {
      stunPort = probe.getLocalPort();
    }
    settings.setProperty(Props.STUN_PORT.getName(), String.valueOf(stunPort));
    API other = start(freePort(), settings);
    try (DatagramSocket client = new DatagramSocket(0, InetAddress.getByName("::1"))) {
      client.setSoTimeout(5000);
      ByteBuffer binding = stun(client, stunPort, 0x0001);
      assertEquals(0x0101, binding.getShort(0));
      assertEquals(0x0020, binding.getShort(20)); // XOR-MAPPED-ADDRESS, IPv6
      assertEquals(0x02, binding.get(25));
      assertEquals(client.getLocalPort(), (binding.getShort(26) ^ 0x2112) & 0xFFFF);
      byte[] mapped = new byte[16];
      for (int i = 0; i < 16; i++) mapped[i] = (byte) (binding.get(28 + i) ^ binding.get(4 + i));
      assertEquals(InetAddress.getByName("::1"), InetAddress.getByAddress(mapped));

      ByteBuffer allocate = stun(client, stunPort, 0x0003);
      assertEquals(0x0113, allocate.getShort(0)); // Allocate error response
      assertEquals(0x0009, allocate.getShort(20)); // ERROR-CODE 401
      assertEquals(4, allocate.get(26));
      assertEquals(1, allocate.get(27));
    } finally {
      other.shutdown();
    }
  }
}
