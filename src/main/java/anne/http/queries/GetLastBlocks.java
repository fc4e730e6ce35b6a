/*
 * The last blocks of the chain, newest first: "limit" of them (10 when absent, at most 100), each
 * as GetBlockByHeightOrID answers a block.
 */
package anne.http.queries;

import anne.Block;
import anne.http.APITag;
import anne.utils.Conversions;

import brs.Blockchain;
import brs.http.APIServlet;
import brs.http.ParameterException;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import javax.servlet.http.HttpServletRequest;

public final class GetLastBlocks extends APIServlet.JsonRequestHandler {
  private static final int DEFAULT_LIMIT = 10;
  private static final int MAX_LIMIT = 100;

  private final Blockchain blockchain;

  public GetLastBlocks(Blockchain blockchain) {
    super(new APITag[] { APITag.BLOCKS }, "limit");
    this.blockchain = blockchain;
  }

  @Override
  protected JsonElement processRequest(HttpServletRequest req) throws ParameterException {
    Integer limit = Conversions.getInt(req, "limit", false);
    if (limit == null || limit <= 0) {
      limit = DEFAULT_LIMIT;
    }
    limit = Math.min(limit, MAX_LIMIT);

    JsonArray blocksArray = new JsonArray();
    Block block = blockchain.getLastBlock();
    while (block != null && blocksArray.size() < limit) {
      blocksArray.add(block.getJsonObjectForWeb(Boolean.valueOf(false)));
      if (block.getHeight() == 0) {
        break;
      }
      block = blockchain.getBlock(block.getPreviousBlockId());
    }
    JsonObject response = new JsonObject();
    response.addProperty("status", "good");
    response.add("blocks", blocksArray);
    return response;
  }
}
