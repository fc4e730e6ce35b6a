/*
 * Tracks success and failure counts for outbound and inbound exchanges with one onion peer and
 * turns them into percentage scores. Each counter method bumps its count and then calls normalize,
 * which recomputes normalized (the good share of outbound attempts) and gitgo (good inbound per
 * good outbound). setMacroGITGO scales gitgo against a caller-supplied best, and getDebugJO writes
 * everything to JSON. annode_nid must be set before getDebugJO, since it is unboxed there.
 */
package anne.AnnePeerStream;

import anne.utils.Conversions;

import com.google.gson.JsonObject;

public class TorAnalysis {
    public enum TORATYPE {
        TOR
    };
  
    private int good_outs = 0;
    private int bad_outs = 0;
    private int good_ins = 0;
    private int bad_ins = 0;
    public int normalized = 0;
    public int gitgo = 0;
    public String onion = "";
    public Boolean isActive = true;
    public String ipast_msg = "";
    public int macro_gitgo = 0;
    public String port = null;


    public Long annode_nid = null;
  
    /**
     * onion is set only when the trimmed input ends with ".onion". Any other input just prints a
     * message and leaves onion empty.
     */
    public TorAnalysis(String toronion) {
      if (toronion == null) {
          System.out.println("must pass onion to torAnalysis");
          return;
      }
      if (toronion.length() == 0)  {
        System.out.println("must pass onion to torAnalysis");
        return;
      }
      toronion = toronion.trim();
      if (toronion.endsWith(".onion")) {
          onion = toronion;
          return;
      } else {
        System.out.println("ONLY TOR ONIONS ALLOWED HERE NOW");
        System.out.println("what is this? :: "+toronion);
        return;
    }
    }
  
    public void goodOut() {
      good_outs++;
      normalize();
      return;
    }
  
    public void badOut() {
      bad_outs++;
      normalize();
      return;
    }
  
    public void goodIn() {
      good_ins++;
      normalize();
      return;
    }
  
    public void badIn() {
      bad_ins++;
      normalize();
      return;
    }
  
    public int goodOuts() {
      return good_outs;
    }
  
    public int badOuts() {
      return bad_outs;
    }
  
    public int goodIns() {
      return good_ins;
    }
  
    public int badIns() {
      return bad_ins;
    }
  
    public Boolean likelyDeadBL() {
      // Needs more than ten failed outbound attempts with no success, so exactly 10 failures still
      // returns false.
      if (good_outs == 0 && bad_outs > 10) {
        return true;
      }
      return false;
    }
  
    public void normalize() {
      if (good_outs > 0) {
        // Integer division truncates, so 2 good and 1 bad gives 200/3 = 66. If good_outs is zero,
        // the previous value stays.
        this.normalized = (good_outs * 100) / ((good_outs + bad_outs));
      }
      if (good_ins > 0) {
        if (good_outs > 0) {
          // The division runs in integers before Math.round, so 3 ins over 2 outs gives 150.
          // Scores can exceed 100.
          this.gitgo = Math.round(good_ins * 100 / good_outs);
        }
      }
    }

    public void setMacroGITGO(int best) {
      if (this.gitgo == 0) {
        return;
      }
      // best must be nonzero. For example, gitgo 50 with best 200 gives 25.
      this.macro_gitgo = (100 * this.gitgo)/best;
      return;
    }
  
    public JsonObject getDebugJO() {
      JsonObject jo = new JsonObject();
      
      jo.addProperty("nid", Conversions.getUnsignedString(annode_nid.longValue()));
      
      jo.addProperty("good_outs", goodOuts());
      jo.addProperty("good_outs", goodOuts());
      jo.addProperty("bad_outs", badOuts());
      jo.addProperty("good_ins", goodIns());
      jo.addProperty("bad_ins", badIns());
      // Recomputed so the serialized scores match the current counts.
      this.normalize();
      jo.addProperty("normalized", this.normalized);
      jo.addProperty("gitgo", this.gitgo);
      jo.addProperty("onion", this.onion);
      jo.addProperty("ipast_msg", this.ipast_msg);
      jo.addProperty("macro_gitgo", this.macro_gitgo);
      
      jo.addProperty("port", this.port);

      return jo;
    }

  }
