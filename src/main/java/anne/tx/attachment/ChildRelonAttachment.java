/*
 * Holds a transaction attachment that links a from id and a reln id, with a type byte, to a target
 * that is either a numeric id (to_a) or a string (to_s). It also carries up to 64 recipient
 * id/amount pairs and an optional int. Three constructors fill it from the wire buffer, from JSON,
 * or from caller values, each rejecting duplicate recipients and non-positive amounts; getMySize,
 * putMyBytes and putMyJSON write it back out. Every path chooses the target form through
 * Consts.isToA__Type(to_type), so the size, byte and JSON paths agree only while that test gives
 * the same answer for a given to_type.
 */
package anne.tx.attachment;

import anne.utils.Consts;
import anne.utils.Conversions;

import brs.Attachment;
import brs.LegacyException;
import brs.TransactionType;
import brs.util.Convert;
import brs.util.JSON;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChildRelonAttachment extends Attachment.AbstractAttachment {

	private final long from;
	private final byte type;
	private final long reln;
	private final byte to_type;
	/**
	 * Always holds the target as text; to_a or to_s carries the form that is actually serialized,
	 * and the other is 0 or null.
	 */
	private final String to;
	private final long to_a;
	private final String to_s;//use to_s or to_a based on the type 
	private final TransactionType txType;

	private final Integer flathexint;//null when absent or zero

	/**
	 * Each inner list is exactly [recipientId, amount], with unique ids and amounts above zero;
	 * insertion order is kept and is the order written out.
	 */
	private final ArrayList<ArrayList<Long>> recipients_manual = new ArrayList<>();

	//not serialized; set and read by callers only
	private Long httponly_extra_nid;
	private Long httponly_extra_txid;
	private Long httponly_relon_sponsor;

	public void sethttponly_extraNid(Long nid) {
		this.httponly_extra_nid = nid;
	}

	public Long gethttponly_extraNid() {
		return this.httponly_extra_nid;
	}

	public void sethttponly_extraTxid(Long txid) {
		this.httponly_extra_txid = txid;
	}

	public Long gethttponly_extraTxid() {
		return this.httponly_extra_txid;
	}

	public void sethttponly_relonSponsor(Long relon_sponsor) {
		this.httponly_relon_sponsor = relon_sponsor;
	}

	public Long gethttponly_relonSponsor() {
		return this.httponly_relon_sponsor;
	}


	/**
	 * Reads in order: from (8), type (1), reln (8), to_type (1), then either an 8-byte to_a or a
	 * 1-byte unsigned length followed by that many string bytes. Next come a 1-byte unsigned
	 * recipient count, 16 bytes per recipient, and a 4-byte flathexint only if at least 4 bytes
	 * remain. This order must match putMyBytes exactly.
	 */
	public ChildRelonAttachment(ByteBuffer buffer, byte transactionVersion, TransactionType txType) throws LegacyException.NotValidException {
		super(buffer, transactionVersion);
		this.txType = txType;
		this.from = buffer.getLong();
		this.type = buffer.get();
		this.reln = buffer.getLong();
		this.to_type = buffer.get();

		if (Consts.isToA__Type(to_type)) {//aas only
			this.to_a = buffer.getLong();
			this.to_s = null;
			// Here to is the signed decimal text of to_a, so an id above Long.MAX_VALUE shows as
			// negative in getTo, while putMyJSON writes the unsigned form.
			this.to = this.to_a + "";
		} else {//nid+sig
			byte length = buffer.get();
			int unsignedLength = Byte.toUnsignedInt(length);
			byte[] toBytes = new byte[unsignedLength];
			buffer.get(toBytes);
			this.to = Convert.toString(toBytes);
			this.to_s = this.to;
			this.to_a = 0;
		}


		// The unsigned count lets up to 255 entries be read; the 64-entry limit is enforced only
		// after the loop.
		int numberOfRecipients = Byte.toUnsignedInt(buffer.get());

		HashMap<Long, Boolean> recipientOf = new HashMap<>(numberOfRecipients);

		for (int i = 0; i < numberOfRecipients; i++) {

			long recipientId = buffer.getLong();
			long amountANNIES = buffer.getLong();

			if (recipientOf.containsKey(recipientId)) {
				throw new LegacyException.NotValidException("Duplicate recipient on SendRelonTx transaction");
			}

			if (amountANNIES <= 0) {
				throw new LegacyException.NotValidException("Insufficient amountANNIES on SendRelonTx transaction");
			}

			recipientOf.put(recipientId, true);

			recipients_manual.add(new ArrayList<>(Arrays.asList(recipientId, amountANNIES)));

		}

		if (recipients_manual.size() > 64) {
			throw new LegacyException.NotValidException("Invalid number of recipients listed on SendRelonTx transaction");
		}

		// An encoding that ends before this field leaves it null. A value of 0 or below is kept as
		// read, but putMyBytes and getMySize skip it, so such an attachment re-encodes 4 bytes
		// shorter.
		if (buffer.remaining() >= 4) {
			this.flathexint = buffer.getInt();
		} else {
			this.flathexint = null;
		}

	}//c

	/**
	 * Expects from, reln and, for the id form, to as unsigned decimal strings, type and to_type as
	 * numbers, and recipients as an array of [id, amount] pairs; a missing flathexint leaves the
	 * field null.
	 */
	public ChildRelonAttachment(JsonObject attachmentData, TransactionType txType) throws LegacyException.NotValidException {
		super(attachmentData);

		this.from = Convert.parseUnsignedLong(JSON.getAsString(attachmentData.get("from")));
		this.txType = txType;
		this.type = JSON.getAsByte(attachmentData.get("type"));
		this.reln = Convert.parseUnsignedLong(JSON.getAsString(attachmentData.get("reln")));
		this.to_type = JSON.getAsByte(attachmentData.get("to_type"));


		this.to = JSON.getAsString(attachmentData.get("to"));

		if (Consts.isToA__Type(to_type)) {
			this.to_a = Convert.parseUnsignedLong(to);
			this.to_s = null;
		} else {
			this.to_s = this.to + "";
			this.to_a = 0;
		}

		JsonArray receipientsJson = JSON.getAsJsonArray(attachmentData.get("recipients"));

		HashMap<Long, Boolean> recipientOf = new HashMap<>();

		for (JsonElement recipientObject : receipientsJson) {
			JsonArray recipient = JSON.getAsJsonArray(recipientObject);

			// BigInteger.longValue keeps the low 64 bits, so an unsigned id such as
			// "18446744073709551615" becomes -1, the same signed value the byte encoding carries.
			long recipientId = new BigInteger(JSON.getAsString(recipient.get(0))).longValue();
			long amountANNIES = JSON.getAsLong(recipient.get(1));

			if (recipientOf.containsKey(recipientId)) {
				throw new LegacyException.NotValidException("Duplicate recipient on multi out transaction");
			}

			if (amountANNIES <= 0) {
				throw new LegacyException.NotValidException("Insufficient amountANNIES on SendSelfRelon");
			}

			recipientOf.put(recipientId, true);

			recipients_manual.add(new ArrayList<>(Arrays.asList(recipientId, amountANNIES)));
		}

		// Checked only after every entry has passed the duplicate and amount checks, so an
		// oversized list may fail on those first.
		if (receipientsJson.size() > 64) {
			throw new LegacyException.NotValidException("Invalid number of recipients listed on multi out transaction");
		}


		if (attachmentData.get("flathexint") != null) {
			this.flathexint = JSON.getAsInt(attachmentData.get("flathexint"));
		} else {
			this.flathexint = null;
		}
	}//c

	/**
	 * Recipient keys are decimal id strings and a null collection gives no recipients. A
	 * flathexint of 0 is stored as null, so it is left out of both encodings.
	 */
	public ChildRelonAttachment(long from, byte type, long reln, byte to_type, String to, int flathexint, Collection<Map.Entry<String, Long>> recipients_manual, int blockchainHeight, TransactionType txType) throws LegacyException.NotValidException {
		super(blockchainHeight);

		this.from = Conversions.getSignedLong(from);

		this.txType = txType;
		this.type = type;
		this.reln = Conversions.getSignedLong(reln);
		this.to_type = to_type;

		this.to = to;//we have 2 flavours

		if (Consts.isToA__Type(this.to_type)) {
			this.to_a = Convert.parseUnsignedLong(this.to);
			this.to_s = null;
		} else {
			this.to_s = this.to + "";
			this.to_a = 0;
		}


		if (recipients_manual != null) {
			HashMap<Long, Boolean> recipientOf = new HashMap<>();

			for (Map.Entry<String, Long> recipient : recipients_manual) {
				long recipientId = new BigInteger(recipient.getKey()).longValue();
				long amountANNIES = recipient.getValue();

				if (recipientOf.containsKey(recipientId)) {
					throw new LegacyException.NotValidException("Duplicate recipient on multi out transaction");
				}

				if (amountANNIES <= 0) {
					throw new LegacyException.NotValidException("Insufficient amountANNIES on multi out transaction");
				}

				recipientOf.put(recipientId, true);

				this.recipients_manual.add(new ArrayList<>(Arrays.asList(recipientId, amountANNIES)));

			}

			if (recipients_manual.size() > 64) {
				throw new LegacyException.NotValidException("Invalid number of recipients listed on multi out transaction");
			}
		}

		if (flathexint == 0) {
			this.flathexint = null;
		} else {
			this.flathexint = flathexint;
		}


	}//c


	/**
	 * Read-only outer view; the inner [id, amount] lists themselves are not wrapped.
	 */
	public Collection<List<Long>> getRecipients() {
		return Collections.unmodifiableCollection(recipients_manual);
	}

	@Override
	public TransactionType getTransactionType() {
		return txType;
	}

	@Override
	public String getAppendixName() {
		return "ChildRelon";
	}

	/**
	 * Must equal what putMyBytes writes. In the id form 26 = 8+1+8+1+8, so two recipients and
	 * flathexint 5 give 26 + 4 + 1 + 32 = 63. In the string form a three-byte to_s with no
	 * recipients and no flathexint gives 8+1+8+1+1+3+0+1+0 = 23.
	 */
	@Override
	public int getMySize() {
		int recip_size_byte = 1;
		int flathexint_bytes = 4;
		if (flathexint == null || flathexint <= 0)
			flathexint_bytes = 0;

		if (Consts.isToA__Type(to_type)) {
			return 26 + flathexint_bytes + recip_size_byte + recipients_manual.size() * 16;
		} else {
			return 8 + 1 + 8 + 1 + 1 + Convert.toBytes(to_s).length + flathexint_bytes + recip_size_byte + recipients_manual.size() * 16;
		}

	}//end sizee...

	@Override
	public void putMyBytes(ByteBuffer buffer) {

		buffer.putLong(from);
		buffer.put(type);
		buffer.putLong(reln);
		buffer.put(to_type);
		if (Consts.isToA__Type(to_type)) {
			buffer.putLong(to_a);
		} else {
			byte[] toBytes = Convert.toBytes(to_s);
			// The length goes out as one byte and is read back unsigned, so strings up to 255
			// bytes round-trip.
			buffer.put((byte) toBytes.length);
			buffer.put(toBytes);
		}

		// One byte for the count; the constructors cap the list at 64, so it fits.
		buffer.put((byte) recipients_manual.size());

		recipients_manual.forEach(recipient -> {
			Long acct = recipient.get(0);
			Long amt = recipient.get(1);

			buffer.putLong(acct);
			buffer.putLong(amt);
		});

		if (flathexint != null && flathexint > 0)
			buffer.putInt(flathexint);

	}

	@Override
	public void putMyJSON(JsonObject attachment) {
		JsonArray recipientsJSON = new JsonArray();

		// Ids go out as unsigned decimal strings, matching the parseUnsignedLong and BigInteger
		// reads in the JSON constructor.
		attachment.addProperty("from", Convert.toUnsignedLong(from));
		attachment.addProperty("type", type);
		attachment.addProperty("reln", Convert.toUnsignedLong(reln));
		attachment.addProperty("to_type", to_type);
		if (Consts.isToA__Type(to_type)) {//AAS
			attachment.addProperty("to", Convert.toUnsignedLong(to_a));
		} else {//nid+sig
			attachment.addProperty("to", (to));
		}


		recipients_manual.stream().map(recipient -> {
			JsonArray recipientJSON = new JsonArray();
			recipientJSON.add(Convert.toUnsignedLong(recipient.get(0)));
			// Amounts are written as strings rather than JSON numbers.
			recipientJSON.add(recipient.get(1).toString());

			return recipientJSON;
		}).forEach(recipientsJSON::add);

		attachment.add("recipients", recipientsJSON);

		if (flathexint != null && flathexint > 0)
			attachment.addProperty("flathexint", flathexint);

	}

	public byte getType() {
		return type;
	}

	/**
	 * Returns the same byte as getType under a second name.
	 */
	public byte getDimension() {
		return type;
	}

	/**
	 * from, reln and to_a are passed through Conversions.getSignedLong on the way out.
	 */
	public long getFrom() {
		return Conversions.getSignedLong(from);
	}

	public long getReln() {
		return Conversions.getSignedLong(reln);
	}


	public byte getToType() {
		return to_type;
	}

	public String getTo() {
		return to;
	}

	public long getToA() {
		return Conversions.getSignedLong(to_a);
	}

	public String getToS() {
		return to_s;
	}


	public Integer getFlathexint() {
		return flathexint;
	}

	/**
	 * Space-separated key:value pairs, e.g. "from:5 type:1 reln:7 to_type:0 to:abc".
	 */
	public String getQuickString() {
		String SPACESEP = ":";
		return "from" + SPACESEP + getFrom() + " type" + SPACESEP + getDimension() + " reln" + SPACESEP + getReln() + " to_type" + SPACESEP + getToType() + " to" + SPACESEP + getTo();
	}

}//class
