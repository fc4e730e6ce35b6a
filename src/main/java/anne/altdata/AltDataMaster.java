/*
 * Holds this node's alt data settings and bookkeeping: the types it provides, whether it acts as a
 * helper, a whitelist of accepted types, lists of request and response ids already seen, and
 * per-folder counters that steer later sends. Callers check types with isWhitelistAltDataType and
 * pass ids through the hasAltData_* methods to skip repeats. Reports to altDataTooSlow and
 * atlDataOk raise counters that testAlgoSend weighs. genRandADID builds new random hex ids.
 */
package anne.altdata;

import anne.net.NetworkParametersAnneBase;

import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

/**
 * general control and anonymous user info for alt data
 *
 */
public class AltDataMaster {

    /**
     * Null means no provided types, so isProviderOf answers false for every type.
     */
    public List<String> ad_provider_of = null; // the types the user's node can provide
    public Boolean bALTDATA_HELPER_ON = false; // am I an alt data helper?
    /**
     * Null or empty means no whitelist is active, and isWhitelistAltDataType lets every type
     * through; addToWL creates the list on first use.
     */
    public ArrayList<String> ad_types_wl = null;

    /**
     * Gains one entry per new id passed to hasAltData_requestADID and nothing here removes
     * entries, so its size is the handled-request count in getDebugJO.
     */
    public List<String> aldata_request_map = Collections.synchronizedList(new ArrayList<>()); // debugging: hashes of asks 
    public List<String> aldata_response_map = Collections.synchronizedList(new ArrayList<>()); // debugging: hashes of replys

    public HashMap<String, ArrayList<String>> peerMirrors = new HashMap<>();

    public AltDataMaster() {
    }

    /**
     * Null lists are reported as empty strings or zero counts, so the JSON always carries all five
     * keys.
     */
    public JsonObject getDebugJO() {
        JsonObject jo = new JsonObject();
        jo.addProperty("bALTDATA_HELPER_ON", bALTDATA_HELPER_ON);
        if (ad_provider_of != null) {
            jo.addProperty("ad_provider_of", String.join(", ", ad_provider_of));
        } else {
            jo.addProperty("ad_provider_of", "");
        }
        if (ad_types_wl != null) {
            jo.addProperty("ad_types_wl", String.join(", ", ad_types_wl));
        } else {
            jo.addProperty("ad_types_wl", "");
        }
        if (aldata_request_map != null) {
            jo.addProperty("ad_req_handled", aldata_request_map.size());
        } else {
            jo.addProperty("ad_req_handled", 0);
        }
        if (aldata_response_map != null) {
            jo.addProperty("ad_resp_handled", aldata_response_map.size());
        } else {
            jo.addProperty("ad_resp_handled", 0);
        }
        return jo;
    }

    /**
     * Exact, case-sensitive match through List.indexOf.
     */
    public Boolean isProviderOf(String adtype) {
        if ((ad_provider_of != null) && (ad_provider_of.indexOf(adtype) != -1)) {
            return true;
        }
        return false;
    }

    /**
     * Stores the caller's list itself, not a copy, so later changes to that list change what
     * isProviderOf sees.
     */
    public void setAltDataProvider(java.util.List<String> ad_provider_of) {
        this.ad_provider_of = ad_provider_of;

    }

    public void setAltDataHelperOn(boolean b) {
        bALTDATA_HELPER_ON = b; // am I an alt data helper?
    }

    public Boolean isAltDataHelper() {
        return bALTDATA_HELPER_ON; // am I an alt data helper?
    }

    public void setWhitelist(java.util.List<String> adtypes) {
        // Copied into a new ArrayList, so the caller's list can change afterwards without
        // affecting the whitelist.
        ad_types_wl = new ArrayList<>(adtypes);
        NetworkParametersAnneBase.getInstance().scatLog("setting AD white list to " + adtypes.toString());
    }

    /**
     * Returns 1 when the type was added and 0 when it was already present, so this method never
     * adds a duplicate.
     */
    public int addToWL(String adtype) {
        if (ad_types_wl == null) {
            ad_types_wl = new ArrayList<>();
        }
        if (ad_types_wl.indexOf(adtype) != -1) {
            return 0;
        }
        ad_types_wl.add(adtype);
        return 1;
    }

    /**
     * Returns 1 only when the type was present and removed; a missing list or type yields 0.
     */
    public int removeFromWL(String adtype) {
        if (ad_types_wl == null) {
            return 0;
        }
        if (ad_types_wl.indexOf(adtype) == -1) {
            return 0;
        }
        ad_types_wl.remove(adtype);
        return 1;
    }

    /**
     * Check and record in one call: the first call for an id stores it and returns false, and any
     * later call with the same id returns true, so callers can skip requests already handled.
     */
    public Boolean hasAltData_requestADID(String adid) {
        if (aldata_request_map.indexOf(adid) == -1) {
            aldata_request_map.add(adid);
            return false;
        }
        return true;
    }

    public Boolean hasAltData_responseADID(String adid) {
        if (aldata_response_map.indexOf(adid) == -1) {
            aldata_response_map.add(adid);
            return false;
        }
        return true;
    }

    /**
     * Example: with whitelist [GROUP_CABLES], the type GROUP_CABLES_42 fails when strict is true
     * but passes when strict is false, because it begins with the GROUP_CABLES_ prefix.
     */
    public Boolean isWhitelistAltDataType(String adtype, boolean strict) {

        if (ad_types_wl == null) {
            return true;  // not whitelist active
        }
        if (ad_types_wl.size() == 0) {
            return true; // no whitelist defined
        }
        if (ad_types_wl.contains(adtype)) {
            return true;
        }

        // non-strict: any GROUP_CABLES_<id> type passes when GROUP_CABLES is whitelisted
        if (!strict) {
            if ((adtype.indexOf("GROUP_CABLES_") == 0) && (ad_types_wl.contains("GROUP_CABLES"))) {
                return true;
            }
        }

        return false;
    }

    public String getAltDataWL() {
        if (ad_types_wl == null) {
            return "";
        }
        return String.join(";", ad_types_wl);
    }

    /**
     * Per-folder counts, filled by altDataTooSlow (optim_good) and atlDataOk (optim_bad);
     * total_adcoms counts both kinds of report together.
     */
    public HashMap<String, Integer> optim_good = new HashMap<>();
    public HashMap<String, Integer> optim_bad = new HashMap<>();
    public int total_adcoms = 0;

    /**
     * given known prior function calls, check to see if we should really send
     * that folder or is there enough , at least a overall random thing to send
     * probability
     *
     * @param typedirection what folder in query (string)
     * @param minSamples number of samples needed before a decision is fixed
     * @return Boolean if send or not
     */
    public Boolean testAlgoSend(String typedirection, int minSamples) {

        // With no reports yet there is nothing to weigh, so the method sends.
        if (total_adcoms == 0) {
            return true;
        }
        // Once total reports exceed minSamples, the method sends without looking at the per-folder
        // counts; for example, minSamples 5 with 6 reports returns true.
        if (minSamples < total_adcoms) {
            return true;
        }

        int goods = 0;
        if (optim_good.containsKey(typedirection) == true) {
            goods = optim_good.get(typedirection); // count recorded in optim_good for this folder
        }

        // Only exact equality takes this branch; a count above minSamples falls through.
        if (goods == minSamples) {
            return true; // send once goods reach minSamples
        }

        int bads = 0;
        if (optim_bad.containsKey(typedirection) == true) {
            bads = optim_bad.get(typedirection); // count recorded in optim_bad for this folder
        }
        if (bads == 0) {
            return true; //never any bad, even if no good, send away 
        }
        if (bads == minSamples) {
            return false; // never send to folder once bads reach minSamples
        }

        // Falls back to a chance: goods divided by total reports, or 1 divided by total when goods
        // is 0. Example: minSamples 10, total 8, goods 2, bads 3 gives 2/8 = 0.25, so about one
        // call in four sends.
        double per = 1;
        if (goods == 0) {
            per = 1.0 / (double) total_adcoms;
        } else {
            per = (double) goods / (double) total_adcoms;
        }

        Random random = new Random();

        // Generate a random number between 0 and 1
        double randomNumber = random.nextDouble();

        if (randomNumber < per) {
            return true;
        }

        return false;
    }

    /**
     * records a report that a provider's data for the folder was too slow
     * (counted in optim_good)
     *
     * @param typedirection folder in question
     */
    public void altDataTooSlow(String typedirection) {

        // A folder's first report sets its count to 1 and each later one adds one; every report
        // also raises total_adcoms, the divisor in testAlgoSend.
        if (optim_good.containsKey(typedirection) == true) {
            int val = optim_good.get(typedirection);
            optim_good.put(typedirection, val + 1);
        } else {
            optim_good.put(typedirection, 1);
        }
        total_adcoms++;

    }

    /**
     * records a report that a provider's data for the folder was ok (counted
     * in optim_bad)
     *
     * @param typedirection folder in question
     */
    public void atlDataOk(String typedirection) {

        if (optim_bad.containsKey(typedirection) == true) {
            int val = optim_bad.get(typedirection);
            optim_bad.put(typedirection, val + 1);
        } else {
            optim_bad.put(typedirection, 1);
        }
        total_adcoms++;

    }

    /**
     * Draws half as many SecureRandom bytes as requested characters and writes each byte as two
     * lowercase hex digits; for example, 16 gives 8 bytes and a 16-character id. Odd lengths are
     * rejected because two digits per byte cannot produce them.
     */
    public static String genRandADID(int desired_char_len) {

        if (desired_char_len % 2 != 0) {
            throw new IllegalArgumentException("desired_char_len must be even");
        }

        int lenhalf = desired_char_len / 2;

        SecureRandom random = new SecureRandom();
        byte[] seed = new byte[lenhalf];
        random.nextBytes(seed);

        StringBuilder hex = new StringBuilder(desired_char_len);

        for (byte b : seed) {
            // %02x keeps a leading zero and writes negative bytes as their unsigned value, so
            // every byte adds exactly two characters.
            hex.append(String.format("%02x", b));
        }

        return hex.toString();
    }

}
