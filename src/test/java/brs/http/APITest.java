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
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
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
}
