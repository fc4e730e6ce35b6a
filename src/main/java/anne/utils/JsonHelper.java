/*
 * The JSON forms of ANNE's records that the API handlers return. A list answer is an object whose
 * "result" array holds one object per record, with "count"; ids are unsigned decimal text, "time"
 * is the block height and "firstseen" epoch milliseconds. Status answers are
 * {"status": ..., "msg": ...}.
 */
package anne.utils;

import anne.db.tables.records.LnotsRecord;
import anne.db.tables.records.NaplexRecord;
import anne.db.tables.records.NarrRecord;
import anne.db.tables.records.RelonsPaymentRecord;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Collection;

public final class JsonHelper {

	private JsonHelper() {}

	private static void id(JsonObject jo, String key, Long id) {
		if (id != null && id != 0L) {
			jo.addProperty(key, Conversions.getUnsignedString(id));
		}
	}

	private static void time(JsonObject jo, LocalDateTime ldt) {
		if (ldt != null) {
			jo.addProperty("firstseen", ldt.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
		}
	}

	/** The target of a relon: the id in to_a for id to types, else the text in to_s. */
	private static void target(JsonObject jo, Byte toType, Long toA, String toS) {
		jo.addProperty("to_type", toType);
		if (Consts.isToA__Type(toType)) {
			if (toA != null) {
				jo.addProperty("to_s", Conversions.getUnsignedString(toA));
			}
		} else if (toS != null) {
			jo.addProperty("to_s", toS);
		}
	}

	private static JsonObject list(JsonArray items) {
		JsonObject jo = new JsonObject();
		jo.add("result", items);
		jo.addProperty("count", items.size());
		return jo;
	}

	private static JsonObject relon(NarrRecord r, boolean withText) {
		JsonObject jo = new JsonObject();
		jo.addProperty("txid", Conversions.getUnsignedString(r.getTransactionId()));
		jo.addProperty("from_nid", Conversions.getUnsignedString(r.getFromNid()));
		if (withText && r.getText() != null) {
			jo.addProperty("from_text", r.getText());
		}
		jo.addProperty("type", r.getType());
		jo.addProperty("reln", Conversions.getUnsignedString(r.getReln()));
		target(jo, r.getToType(), r.getToA(), r.getToS());
		jo.addProperty("time", r.getHeight());
		time(jo, r.getFirstseenTis());
		id(jo, "parent", r.getBe());
		id(jo, "owned_by", r.getOwnedBy());
		id(jo, "sponsored_by", r.getSponsoredBy());
		id(jo, "sys_ref_txid", r.getSysRefTxid());
		if (r.getAnnies() != null && r.getAnnies() != 0L) {
			jo.addProperty("annies", r.getAnnies());
		}
		jo.addProperty("ntype", r.getNtype());
		jo.addProperty("origin", r.getOrigin());
		jo.addProperty("rorigin", r.getRorigin());
		return jo;
	}

	public static JsonElement processRelons(Collection<NarrRecord> records) {
		JsonArray items = new JsonArray();
		if (records != null) {
			for (NarrRecord r : records) {
				items.add(relon(r, true));
			}
		}
		return list(items);
	}

	/** Adds the relons a transaction made as "extra_outs"; withText adds each neuron's name. */
	public static void appendRelonObjs(JsonObject target, Collection<NarrRecord> records, boolean withText) {
		JsonArray items = new JsonArray();
		for (NarrRecord r : records) {
			items.add(relon(r, withText));
		}
		target.add("extra_outs", items);
	}

	public static JsonElement processNAPLEXes(Collection<NaplexRecord> records) {
		JsonArray items = new JsonArray();
		if (records != null) {
			for (NaplexRecord n : records) {
				JsonObject jo = new JsonObject();
				jo.addProperty("nid", Conversions.getUnsignedString(n.getNid()));
				jo.addProperty("text", n.getText());
				id(jo, "parent", n.getBe());
				id(jo, "owned_by", n.getOwnedBy());
				id(jo, "sponsored_by", n.getSponsoredBy());
				id(jo, "txid", n.getTransactionId());
				jo.addProperty("time", n.getHeight());
				jo.addProperty("ntype", n.getNtype());
				jo.addProperty("origin", n.getOrigin());
				jo.addProperty("freeze", n.getFreeze());
				jo.addProperty("confirmed", n.getConfirmed());
				jo.addProperty("boosties", n.getBoosties());
				id(jo, "anbl_id", n.getAnblId());
				if (n.getAnblstr() != null) {
					jo.addProperty("anblstr", n.getAnblstr());
				}
				jo.addProperty("price_lvl", n.getPriceLvl());
				if (n.getPrevAnnexPrice() != null) {
					jo.addProperty("prev_annex_price", n.getPrevAnnexPrice());
				}
				time(jo, n.getFirstseenTis());
				items.add(jo);
			}
		}
		return list(items);
	}

	public static JsonElement processPaymentRelons(Collection<RelonsPaymentRecord> records) {
		JsonArray items = new JsonArray();
		if (records != null) {
			for (RelonsPaymentRecord r : records) {
				JsonObject jo = new JsonObject();
				jo.addProperty("txid", Conversions.getUnsignedString(r.getTransactionId()));
				jo.addProperty("from_nid", Conversions.getUnsignedString(r.getFromNid()));
				jo.addProperty("type", r.getType());
				jo.addProperty("reln", Conversions.getUnsignedString(r.getReln()));
				target(jo, r.getToType(), r.getToA(), r.getToS());
				jo.addProperty("time", r.getHeight());
				time(jo, r.getFirstseenTis());
				jo.addProperty("annies", r.getAnnies());
				id(jo, "sys_ref_txid", r.getSysRefTxid());
				id(jo, "relon_sponsor", r.getRelonSponsor());
				jo.addProperty("rorigin", r.getRorigin());
				items.add(jo);
			}
		}
		return list(items);
	}

	/** Adds the user's notifications as "notifications". */
	public static void appendNotifications(JsonObject target, Collection<LnotsRecord> notes) {
		JsonArray items = new JsonArray();
		if (notes != null) {
			for (LnotsRecord n : notes) {
				JsonObject jo = new JsonObject();
				jo.addProperty("id", n.getId());
				jo.addProperty("txid", Conversions.getUnsignedString(n.getTransactionId()));
				id(jo, "asset_nid", n.getAssetNid());
				id(jo, "reln", n.getReln());
				id(jo, "from_nid", n.getFromNid());
				jo.addProperty("msg", n.getMsg());
				time(jo, n.getFirstseenTis());
				items.add(jo);
			}
		}
		target.add("notifications", items);
	}

	public static JsonElement processMsgReturn(String status, String msg) {
		JsonObject jo = new JsonObject();
		jo.addProperty("status", status);
		jo.addProperty("msg", msg);
		return jo;
	}

	public static JsonElement makeFailResponse(String msg) {
		return processMsgReturn("fail", msg);
	}

	/** The node's half of the aauth handshake. */
	public static JsonElement aauthResponse(Long annodeTime, String pubKey, String annodeNid, Integer limitForRelonOffset) {
		JsonObject jo = new JsonObject();
		jo.addProperty("status", "good");
		jo.addProperty("annode_time", annodeTime);
		jo.addProperty("pubkey", pubKey);
		jo.addProperty("annode_nid", annodeNid);
		jo.addProperty("limit_for_relon_offset", limitForRelonOffset);
		return jo;
	}

	/** The end of the aauth handshake: the session key and proof, each encrypted to the user. */
	public static JsonElement aauthFinal(String encryptedSk, String nonce, int logins, Number nextProofId, String encryptedProof, String proofNonce) {
		JsonObject jo = new JsonObject();
		jo.addProperty("status", "good");
		jo.addProperty("encrypted_sk", encryptedSk);
		jo.addProperty("nonce", nonce);
		jo.addProperty("logins", logins);
		jo.addProperty("next_proof_id", nextProofId);
		jo.addProperty("encrypted_proof", encryptedProof);
		jo.addProperty("proof_nonce", proofNonce);
		return jo;
	}
}
