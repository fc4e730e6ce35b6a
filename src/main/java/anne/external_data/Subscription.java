/*
 * Holds one subscriber's matching criteria along with a signed-nonce challenge. The caller
 * generates a nonce, sets signer_nid, and later passes a hex signature to validateNonce, which
 * checks it against that account's public key over the nonce joined to the id. The criteria are
 * signal areas, specials, id filters per property and a required mode. Each starts as null, and
 * signalPass, filterPass and validMode treat null as accepting everything, while injectSpecial
 * treats it as no match. Both filterPass overloads return true on the first filter property whose
 * value, taken from the JSON, its attachment or the transaction, appears in that property's id
 * list.
 */
package anne.external_data;

import anne.utils.Conversions;

import normelia.crypto.AnneCrypto;

import brs.Account;
import brs.Transaction;
import brs.util.Convert;
import brs.util.JSON;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Subscription {
    /**
     * Set only by the one-argument constructor and returned by getSub; it stays null for the
     * ad-type constructor.
     */
    public String subscription = null;
    private String nonce = null;
    /**
     * Must be set by the caller before validateNonce, because no method in this class assigns it.
     */
    public Long signer_nid = null;

    public String getNonce() {
        return this.nonce;
    }

    /**
     * nextInt(90000000) returns 0 to 89999999, so the nonce runs from 10000000 to 99999999 and
     * always has 8 digits. Each call replaces the stored nonce, so a signature over an earlier
     * nonce no longer verifies.
     */
    public String genRandomNonce() {
        SecureRandom random = new SecureRandom();
        int nonceValue = 10000000 + random.nextInt(90000000);
        this.nonce = String.valueOf(nonceValue);
        return this.nonce;
    }

    public Boolean validateNonce(String sighex, Long signernid) {
        if (this.nonce == null)
            return false;
        if (this.signer_nid == null)
            return false;
        // Long.equals compares values, and a null signernid also yields false.
        if (!this.signer_nid.equals(signernid))
            return false;

        // Example: nonce "12345678" gives "12345678::" followed by the signer id as rendered by
        // Conversions.getUnsignedString; the signature must be over exactly this string.
        String challenge = this.nonce + "::" + Conversions.getUnsignedString(this.signer_nid.longValue());

        byte[] msgBytes = Convert.toBytes(challenge);
        byte[] sigBytes = Convert.parseHexString(sighex);
        byte[] key_to_use_bytes = null;

        Account acct = Account.getAccount(signer_nid);
        // With no account there is no public key to check against, so validation fails before any
        // verification.
        if (acct == null)
            return false;

        key_to_use_bytes = acct.getPublicKey();
        AnneCrypto ac = AnneCrypto.getInstance();
        return ac.verify(sigBytes, msgBytes, key_to_use_bytes, true);

    }

    public String getSub() {
        return subscription;
    }

    /**
     * Maps a property name to the ids accepted for it; null means filterPass accepts everything.
     */
    private HashMap<String, ArrayList<Long>> nids_to_filter_for = null;

    /**
     * Null means validMode accepts any mode.
     */
    public Integer annode_mode_must_be = null;

    public Subscription(String sub) {
        this.subscription = sub;
    }

    /**
     * Null means every area passes; once addArea has run, only listed areas pass.
     */
    public ArrayList<String> signal_areas = null;

    public void addArea(String sig) {
        if (signal_areas == null) {
            signal_areas = new ArrayList<String>();
        }
        // Duplicates are skipped, so each area appears once.
        if (signal_areas.indexOf(sig) == -1) {
            signal_areas.add(sig);
        }
    }

    public Boolean signalPass(String sigToCheck) {
        if (signal_areas == null) {
            return true;
        }
        return signal_areas.contains(sigToCheck);
    }

    private String adtype = null;

    public String getADType() {
        return adtype;
    }

    private String adsubtype = null;

    public String getADSubType() {
        return adsubtype;
    }

    public ArrayList<String> specials = null;

    public void addSpecial(String special) {
        if (this.specials == null) {
            specials = new ArrayList<String>();
        }
        if (this.specials.contains(special)) {
            return;
        }
        this.specials.add(special);
    }

    /**
     * Returns true only for a listed special; with no list it returns false, the opposite default
     * to signalPass.
     */
    public Boolean injectSpecial(String special) {
        if (this.specials == null) {
            return false;
        }
        if (this.specials.contains(special)) {
            return true;
        }
        return false;
    }

    public Subscription(String adtype, String adsubtype) {
        this.adtype = adtype;
        this.adsubtype = adsubtype;
    }

    // Replaces any existing filter with a single property and nid
    public void setNidFilter(String filter_nid_prop, Long filter_nid) {
        // After setNidFilter("senderNid", 7L), for example, the transaction overload of filterPass
        // passes only transactions whose sender id is 7.
        nids_to_filter_for = new HashMap<String, ArrayList<Long>>();
        ArrayList<Long> nids = new ArrayList<Long>();
        nids.add(filter_nid);
        nids_to_filter_for.put(filter_nid_prop, nids);
    }

    /**
     * Ids accumulate per property without duplicates, and filterPass accepts a match under any
     * property.
     */
    public void addFilterNid(String prop, Long nid_to_filter_for) {
        if (nids_to_filter_for == null) {
            nids_to_filter_for = new HashMap<String, ArrayList<Long>>();
        }
        if (nids_to_filter_for.containsKey(prop)) {
            ArrayList<Long> nids = nids_to_filter_for.get(prop);
            // indexOf uses equals, so boxed Long ids are compared by value, not by identity.
            if (nids.indexOf(nid_to_filter_for) == -1) {
                nids.add(nid_to_filter_for);
            }
        } else {
            ArrayList<Long> nids = new ArrayList<Long>();
            nids.add(nid_to_filter_for);
            nids_to_filter_for.put(prop, nids);
        }

    }

    private HashMap<Long, String> nids_ret_data_map = null;

    public void addHelperReturnData(Long nid, String returndata) {
        if (nids_ret_data_map == null) {
            nids_ret_data_map = new HashMap<>();
        }
        // A second call for the same nid replaces the earlier string.
        nids_ret_data_map.put(nid, returndata);
    }

    public String getHelperString(Long nid) {
        if (nids_ret_data_map == null)
            return null;
        return nids_ret_data_map.get(nid);
    }

    /**
     * Properties are ORed: the first property whose value is in its list returns true, and the
     * order in which properties are tried follows the HashMap.
     */
    public Boolean filterPass(JsonObject jo_to_test, Transaction transaction) {
        if (nids_to_filter_for == null) {
            return true;
        }
        // Iterate the nids_to_filter_for keys
        for (Map.Entry<String, ArrayList<Long>> entry : nids_to_filter_for.entrySet()) {
            String key = entry.getKey();
            ArrayList<Long> filter_values = entry.getValue();
            // "senderNid" is taken from the transaction itself rather than from the JSON.
            if ("senderNid".equals(key)) {
                Long our_value = transaction.getSenderId();
                if (filter_values.indexOf(our_value) != -1) {
                    return true;
                }
            } else if (jo_to_test.get(key) != null) {
                Long our_value = Conversions.getAsLongFromJSON(jo_to_test, key);
                if (our_value == null) {
                    continue;
                }
                if (filter_values.indexOf(our_value) != -1) {
                    return true;
                }
            } else if (key.startsWith("attachment") && jo_to_test.get("attachment") != null) {
                JsonObject attachment = JSON.getAsJsonObject(jo_to_test.get("attachment"));
                if (attachment == null)
                    continue;
                if ("attachment.to".equals(key)) {
                    Long our_value = Conversions.getAsLongFromJSON(attachment, "to");
                    if (our_value == null)
                        continue;
                    if (filter_values.indexOf(our_value) != -1) {
                        return true;
                    }
                } else if ("attachment.reln".equals(key)) {
                    Long our_value = Conversions.getAsLongFromJSON(attachment, "reln");
                    if (our_value == null)
                        continue;
                    if (filter_values.indexOf(our_value) != -1) {
                        return true;
                    }
                } else if ("attachment.from".equals(key)) {
                    Long our_value = Conversions.getAsLongFromJSON(attachment, "from");
                    if (our_value == null)
                        continue;
                    if (filter_values.indexOf(our_value) != -1) {
                        return true;
                    }
                }

            }
        }
        // Reached when a filter exists but no property matched.
        return false;
    }

    /**
     * The JSON-only variant: "senderNid" gets no special handling here and is looked up as an
     * ordinary JSON key.
     */
    public Boolean filterPass(JsonObject jo_to_test) {
        if (nids_to_filter_for == null) {
            return true;
        }
        // Iterate the nids_to_filter_for keys
        for (Map.Entry<String, ArrayList<Long>> entry : nids_to_filter_for.entrySet()) {
            String key = entry.getKey();
            ArrayList<Long> filter_values = entry.getValue();

            // Example: with MY_CABLES set to [5], a JSON object whose recipient_nid is 5 passes
            // even if its user_nid differs; any of the five fields matching is enough.
            if (key.equals("MY_CABLES")) {
                Long user_nid = Conversions.getAsLongFromJSON(jo_to_test, "user_nid");
                if (filter_values.indexOf(user_nid) != -1) {
                    return true;
                }
                Long recipient_nid = Conversions.getAsLongFromJSON(jo_to_test, "recipient_nid");
                if (filter_values.indexOf(recipient_nid) != -1) {
                    return true;
                }
                Long sender_nid = Conversions.getAsLongFromJSON(jo_to_test, "sender_nid");
                if (filter_values.indexOf(sender_nid) != -1) {
                    return true;
                }
                Long targetNid = Conversions.getAsLongFromJSON(jo_to_test, "targetNid");
                if (filter_values.indexOf(targetNid) != -1) {
                    return true;
                }
                Long encrypted_for_nid = Conversions.getAsLongFromJSON(jo_to_test, "encrypted_for_nid");
                if (filter_values.indexOf(encrypted_for_nid) != -1) {
                    return true;
                }
            } else if (jo_to_test.get(key) != null) {
                Long our_value = Conversions.getAsLongFromJSON(jo_to_test, key);
                if (our_value == null) {
                    continue;
                }
                if (filter_values.indexOf(our_value) != -1) {
                    return true;
                }
            } else if (key.startsWith("attachment") && jo_to_test.get("attachment") != null) {
                JsonObject attachment = JSON.getAsJsonObject(jo_to_test.get("attachment"));
                if (attachment == null)
                    continue;
                if ("attachment.to".equals(key)) {
                    Long our_value = Conversions.getAsLongFromJSON(attachment, "to");
                    if (our_value == null)
                        continue;
                    if (filter_values.indexOf(our_value) != -1) {
                        return true;
                    }
                } else if ("attachment.reln".equals(key)) {
                    Long our_value = Conversions.getAsLongFromJSON(attachment, "reln");
                    if (our_value == null)
                        continue;
                    if (filter_values.indexOf(our_value) != -1) {
                        return true;
                    }
                } else if ("attachment.from".equals(key)) {
                    Long our_value = Conversions.getAsLongFromJSON(attachment, "from");
                    if (our_value == null)
                        continue;
                    if (filter_values.indexOf(our_value) != -1) {
                        return true;
                    }
                }

            }
        }
        return false;
    }

    /**
     * @param annode_mode the annode_mode to set
     */
    public void setAnnodeMode(Integer annode_mode) {
        this.annode_mode_must_be = annode_mode;
    }

    public Boolean validMode(Integer annode_mode) {
        if (annode_mode_must_be == null) {
            return true;
        }
        // The requested mode must equal the required one.
        if (annode_mode.equals(annode_mode_must_be)) {
            return true;
        }
        return false;
    }

    public void printFilterNids() {
        // Prints nothing when no filter is set or the filter map is empty.
        if (nids_to_filter_for != null && nids_to_filter_for.size() > 0) {
            System.out.println("filter nids: " + nids_to_filter_for.toString());
        }
    }

    public String filter_sub_type = null;

    public void setFilterSubType(String fst) {
        filter_sub_type = fst;
    }

    public JsonArray filter_array = null;

    public void setFilterArray(JsonArray fa) {
        filter_array = fa;
    }

}
