/*
 * Audits a miner's nonce against the current chain: the generation signature of the next block,
 * and the solution seconds that nonce "nonce" of account "nid" earns on it, the figure block
 * validation recomputes for a forged block.
 */
package anne.http.queries;

import anne.ANNE;
import anne.Block;
import anne.http.APITag;
import anne.utils.Conversions;

import brs.Generator;
import brs.http.APIServlet;
import brs.http.JSONResponses;
import brs.http.ParameterException;
import brs.http.ParameterParser;
import brs.util.Convert;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import javax.servlet.http.HttpServletRequest;

public final class Debug_auditNonce extends APIServlet.JsonRequestHandler {
  private final Generator generator;

  public Debug_auditNonce(Generator generator) {
    super(new APITag[] { APITag.DEBUG, APITag.MINING }, "nid", "nonce");
    this.generator = generator;
  }

  @Override
  protected JsonElement processRequest(HttpServletRequest req) throws ParameterException {
    Long nid = Conversions.getNid(req, "nid", true);
    String nonceStr = ParameterParser.getString(req, "nonce", true);
    long nonce;
    try {
      nonce = Convert.parseUnsignedLong(nonceStr.trim());
    } catch (RuntimeException e) {
      throw new ParameterException(JSONResponses.incorrect("nonce"));
    }

    Block lastBlock = ANNE.getBlockchain().getLastBlock();
    byte[] generationSignature = generator.calculateGenerationSignature(lastBlock.getGenerationSignature(), lastBlock.getGeneratorId());
    int solutionSeconds = generator.calculateSolutionSeconds(nid, nonce, generationSignature);

    JsonObject jsonResp = new JsonObject();
    jsonResp.addProperty("nid", Conversions.getUnsignedString(nid));
    jsonResp.addProperty("nonce", Long.toUnsignedString(nonce));
    jsonResp.addProperty("height", lastBlock.getHeight() + 1);
    jsonResp.addProperty("generation_signature", Convert.toHexString(generationSignature));
    jsonResp.addProperty("solution_seconds", solutionSeconds);
    jsonResp.addProperty("forge_timestamp", lastBlock.getTimestamp() + solutionSeconds);
    jsonResp.addProperty("known_miner", ANNE.getBlockchainProcessor().isKnownMiner(nid));
    return jsonResp;
  }
}
