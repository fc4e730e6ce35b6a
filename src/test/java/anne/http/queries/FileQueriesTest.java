package anne.http.queries;

import static anne.http.queries.QueryWorld.id;
import static anne.http.queries.QueryWorld.ids;
import static anne.http.queries.QueryWorld.neuron;
import static anne.http.queries.QueryWorld.relon;
import static anne.http.queries.QueryWorld.values;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import anne.ALEXANNDRIA.AnneFiles;
import anne.ALEXANNDRIA.MEMHANDLER;
import anne.gui.a2aFileHelper;
import anne.utils.Consts;
import anne.utils.exceptions.AE_HTTP;

import brs.http.APIServlet;

import com.google.gson.JsonObject;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The file routes over the running API: two image neurons of ANNE, one with its file on disk. */
class FileQueriesTest {

  private static final long CAT = 6001, DOG = 6002;

  private static QueryWorld world;
  private static String userDir;
  private static Path workDir;

  private static void image(long nid, String name, long firstTxid) {
    neuron(nid, name, Consts.NID_IMG, Consts.NID_ANNE, null, 30);
    relon(firstTxid, nid, 1, Consts.NID_NAME, 7, null, name, 30);
    relon(firstTxid + 1, nid, 1, Consts.NID_INST, 1, Consts.NID_IMG, null, 30);
    relon(firstTxid + 2, nid, 0, MEMHANDLER.extension, 7, null, "png", 30);
    relon(firstTxid + 3, nid, 0, Consts.NID_FILE_SIZE, 7, null, "3", 30);
  }

  @BeforeAll
  static void start() throws Exception {
    // The neuron files lie under the working folder; this one is thrown away afterwards.
    userDir = System.getProperty("user.dir");
    workDir = Files.createTempDirectory("filequeries");
    System.setProperty("user.dir", workDir.toString());

    Map<String, APIServlet.HttpRequestHandler> routes = new HashMap<>();
    routes.put("getFileNeurons", new GetFileNeurons());
    routes.put("hasFileByNid", new HasFileByNid());
    routes.put("serveFile", new ServeFile());
    world = new QueryWorld("anne_test_filequeries", routes);
    image(CAT, "cat.png", 201);
    image(DOG, "dog.png", 211);
    new AnneFiles();
    Files.write(a2aFileHelper.getNeuronsFileByNidAndExt(CAT, "png").toPath(), "cat".getBytes(StandardCharsets.UTF_8));
  }

  @AfterAll
  static void stop() throws Exception {
    world.close();
    System.setProperty("user.dir", userDir);
    try (Stream<Path> paths = Files.walk(workDir)) {
      paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
    }
  }

  @Test
  void getFileNeuronsAnswersTheImagesOfAnne() throws Exception {
    JsonObject jo = world.get("requestType=getFileNeurons");
    assertEquals(ids(CAT, DOG), values(jo.get("files"), "nid"));
    assertEquals(Set.of("png"), values(jo.get("files"), "ext"));
  }

  @Test
  void hasFileByNidTellsWhetherTheFileIsHere() throws Exception {
    JsonObject cat = world.get("requestType=hasFileByNid&nid=" + id(CAT));
    assertTrue(cat.get("hasFileData").getAsBoolean());
    assertEquals(3, cat.getAsJsonObject("filejo").get("filesize").getAsLong());
    JsonObject dog = world.get("requestType=hasFileByNid&nid=" + id(DOG));
    assertTrue(dog.get("hasit").getAsBoolean());
    assertFalse(dog.get("hasFileData").getAsBoolean());
    assertEquals("bad", world.get("requestType=hasFileByNid&nid=6003").get("status").getAsString());
  }

  @Test
  void serveFileStreamsTheFile() throws Exception {
    HttpResponse<byte[]> response = world.raw("requestType=serveFile&nid=" + id(CAT));
    assertEquals(200, response.statusCode());
    assertEquals("cat", new String(response.body(), StandardCharsets.UTF_8));
  }

  @Test
  void filesRouteAnswersWhatItCannotServeWithAStatus() throws Exception {
    // a ghost nid with no record here, a neuron path one part short, and a cache file that is not there
    assertEquals(400, world.path("/files/gnid/999990001/" + id(DOG)).statusCode());
    assertEquals(444, world.path("/files/a2a_neurons/1/2").statusCode());
    assertEquals(404, world.path("/files/a2a_cache/missing.png").statusCode());
  }

  @Test
  void serveFileWithoutANidIsRefused() throws Exception {
    assertEquals(AE_HTTP.INCORRECT_PARAMETER, world.get("requestType=serveFile").get("errorCode").getAsInt());
  }
}
