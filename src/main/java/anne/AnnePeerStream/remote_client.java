/*
 * Keeps the rights one peer reported for a remote admin, read from a response that uses the keys
 * written by remote_admin.setRightsJSON, together with that peer's UID.
 */
package anne.AnnePeerStream;

import brs.util.JSON;

import com.google.gson.JsonObject;

public class remote_client {

  public int peerUID = 0;
  public Boolean synctome=false;
  public Boolean popoff =false;
  public int popoff_max=0;
  public Boolean clearBL = false;
  public Boolean resetTor = false;
  public Boolean bVALID_CONFIG = false;

  /**
   * Each key is optional, and a missing key leaves its field at its default of false or 0.
   */
  public remote_client(int peerUID,JsonObject response) {
    this.peerUID = peerUID;

    if(response.get("popoff_max") != null)
      this.popoff_max = JSON.getAsInt(response.get("popoff_max"));
    if(response.get("popoff") != null)
      this.popoff=JSON.getAsBoolean(response.get("popoff"));
    if(response.get("synctome") != null)
      this.synctome=JSON.getAsBoolean(response.get("synctome"));
    if(response.get("clearBL") != null)
      this.clearBL=JSON.getAsBoolean(response.get("clearBL"));
    if(response.get("resetTor") != null)
      this.resetTor=JSON.getAsBoolean(response.get("resetTor"));
    if(response.get("valid_config") != null)
      this.bVALID_CONFIG=JSON.getAsBoolean(response.get("valid_config"));
  }

}
