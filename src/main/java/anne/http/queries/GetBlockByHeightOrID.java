/*
 * Returns one block, looked up by height or by block id. When a height is given, it is used and
 * the block id is ignored. A height above the node's current height gets an error. Otherwise the
 * block is fetched from the Blockchain passed to the constructor and returned in a one-element
 * "blocks" array.
 */
package anne.http.queries;

import anne.ANNE;
import anne.Block;
import anne.http.APITag;

import brs.Blockchain;
import brs.http.APIServlet;
import brs.util.Convert;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import javax.servlet.http.HttpServletRequest;

//
//     http/api.html#GetBlockByHeightOrID
//     Return block info by height- OR -  by block_id
//     call example:
//     http://127.0.0.1:7876/anne?requestType=GetBlockByHeightOrID&height=3
//     http://127.0.0.1:7876/anne?requestType=GetBlockByHeightOrID&blockId=111111114
//     Method: GET
//
public final class GetBlockByHeightOrID extends APIServlet.JsonRequestHandler {
  /**
   * This Blockchain is supplied by the caller and serves both the height lookup and the id lookup.
   */
  private final Blockchain blockchain;
  public static String HEIGHT_PARAMETER = "height";
  public static String BLOCKID_PARAMETER = "blockId";

  public GetBlockByHeightOrID(Blockchain blockchain) {
    super(new APITag[]{APITag.BLOCKS}, HEIGHT_PARAMETER, BLOCKID_PARAMETER);
    this.blockchain = blockchain;
  }

  @Override
  protected JsonElement processRequest(HttpServletRequest req) {
    Integer blockHeight = null;
    if (req.getParameter(HEIGHT_PARAMETER) != null) {
      // Integer.valueOf throws NumberFormatException for a non-numeric height. That happens here,
      // outside the try block below, so it is not turned into a "bad" response.
      blockHeight = Integer.valueOf(req.getParameter(HEIGHT_PARAMETER));
    }
    // Compares against ANNE.getHeight(), so a height of 500 is refused while the node is at 499
    // but accepted once it reaches 500.
    if (blockHeight != null && blockHeight.intValue() > ANNE.getHeight()) {
      JsonObject jo = new  JsonObject();
      jo.addProperty("status","bad");
      jo.addProperty("error", "invalid block height");
      jo.addProperty("errorDescription", "ANNE is not yet at height " + blockHeight);
      return jo;
    }  else if (blockHeight!= null) {
      JsonObject response = new JsonObject();
      Block block = this.blockchain.getBlockAtHeight(blockHeight.intValue());
      // A missing block at a valid height returns an empty object with no status key, unlike the
      // id path, which reports "not found".
      if (block == null) {
        return new JsonObject();
      } else {
        JsonArray blocksArray = new JsonArray();
        // false is passed to getJsonObjectForWeb for both lookup paths, so both return the same
        // block format.
        blocksArray.add(block.getJsonObjectForWeb(Boolean.valueOf(false)));
        response.addProperty("status", "good");
        response.add("blocks", blocksArray);
        return response;
      }
    } else {
      JsonObject response = new JsonObject();
      // Convert.emptyToNull turns an empty blockId into null before parsing. This path is reached
      // whenever no height is given.
      String blockValue = Convert.emptyToNull(req.getParameter(BLOCKID_PARAMETER));
      try {
        // The block id is parsed as unsigned, so ids above Long.MAX_VALUE are accepted.
        Block block = this.blockchain.getBlock(Convert.parseUnsignedLong(blockValue));
        if (block == null) {
          JsonObject jo = new JsonObject();
          jo.addProperty("status", "bad");
          jo.addProperty("reason", "block " + blockValue + " not found");
          return jo;
        } else {
          JsonArray blocksArray = new JsonArray();
          blocksArray.add(block.getJsonObjectForWeb(Boolean.valueOf(false)));
          response.addProperty("status", "good");
          response.add("blocks", blocksArray);
          return response;
        } 
      } catch (RuntimeException e) {
        JsonObject jo = new JsonObject();
        jo.addProperty("status", "bad");
        jo.addProperty("reason", "block " + blockValue + " problem with lookup");
        return jo;
      } 
    } 
  }
}
