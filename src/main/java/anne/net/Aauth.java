/*
 * Builds the JSON reply that describes this annode: its current clock in milliseconds, node public
 * key, nid as a string and relon offset limit.
 */
package anne.net;

import anne.ANNE;
import anne.utils.Conversions;
import anne.utils.JsonHelper;

import com.google.gson.JsonElement;

/**
get information about an annode!
*/
public class Aauth 
{
 public static JsonElement getNewAauth()
 {
  // node time now
  Long annode_time = System.currentTimeMillis();
  NetworkParametersAnneBase NAB =  NetworkParametersAnneBase.getInstance();
  String pubKey  = NAB.getNodePubKey();
  String node_nid = Conversions.getUnsignedString(ANNE.annode_nid); 
  Integer LimitForRelonOffset = NAB.getLimitForRelonOffset();
  // The key names and layout of the reply are decided inside JsonHelper.aauthResponse.
  return JsonHelper.aauthResponse(annode_time,pubKey,node_nid,LimitForRelonOffset);
 }
}
