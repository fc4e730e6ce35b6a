package anne.tx.attachment;

import anne.utils.Consts;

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

/**
 * The attachment of a self relon: a relon the sender's own neuron states (from is the sender),
 * with its dimension (type), reln, to_type and "to", plus the payees the amount is split among.
 * Laid out like ChildRelonAttachment: from, type, reln, to_type, then "to" as a long for the
 * to-A types or as a length-prefixed string, then the payee count and (nid, annies) pairs. A
 * payee may get 0 annies, as the onboarding relons name their new sender that way.
 */
public class SelfRelonAttachment extends Attachment.AbstractAttachment {

	private static final int MAX_RECIPIENTS = 64;

	private long from;
	private final byte type;
	private final long reln;
	private final byte to_type;
	private final String to;
	private final long to_a;
	private final String to_s;//to_s or to_a, by the to_type
	private final TransactionType txType;

	private final ArrayList<ArrayList<Long>> recipients_manual = new ArrayList<>();

	public SelfRelonAttachment(ByteBuffer buffer, byte transactionVersion, TransactionType txType) throws LegacyException.NotValidException {
		super(buffer, transactionVersion);
		this.txType = txType;
		this.from = buffer.getLong();
		this.type = buffer.get();
		this.reln = buffer.getLong();
		this.to_type = buffer.get();

		if (Consts.isToA__Type(to_type)) {
			this.to_a = buffer.getLong();
			this.to_s = null;
			this.to = Convert.toUnsignedLong(this.to_a);
		} else {
			int length = Byte.toUnsignedInt(buffer.get());
			byte[] toBytes = new byte[length];
			buffer.get(toBytes);
			this.to = Convert.toString(toBytes);
			this.to_s = this.to;
			this.to_a = 0;
		}

		int numberOfRecipients = Byte.toUnsignedInt(buffer.get());
		if (numberOfRecipients > MAX_RECIPIENTS) {
			throw new LegacyException.NotValidException("Invalid number of recipients listed on self relon transaction");
		}
		HashMap<Long, Boolean> recipientOf = new HashMap<>(numberOfRecipients);
		for (int i = 0; i < numberOfRecipients; i++) {
			addRecipient(recipientOf, buffer.getLong(), buffer.getLong());
		}
	}

	public SelfRelonAttachment(JsonObject attachmentData, TransactionType txType) throws LegacyException.NotValidException {
		super(attachmentData);
		this.txType = txType;
		this.from = Convert.parseUnsignedLong(JSON.getAsString(attachmentData.get("from")));
		this.type = JSON.getAsByte(attachmentData.get("type"));
		this.reln = Convert.parseUnsignedLong(JSON.getAsString(attachmentData.get("reln")));
		this.to_type = JSON.getAsByte(attachmentData.get("to_type"));
		this.to = JSON.getAsString(attachmentData.get("to"));

		if (Consts.isToA__Type(to_type)) {
			this.to_a = Convert.parseUnsignedLong(to);
			this.to_s = null;
		} else {
			this.to_s = this.to;
			this.to_a = 0;
		}

		JsonArray recipientsJson = JSON.getAsJsonArray(attachmentData.get("recipients"));
		if (recipientsJson.size() > MAX_RECIPIENTS) {
			throw new LegacyException.NotValidException("Invalid number of recipients listed on self relon transaction");
		}
		HashMap<Long, Boolean> recipientOf = new HashMap<>();
		for (JsonElement recipientObject : recipientsJson) {
			JsonArray recipient = JSON.getAsJsonArray(recipientObject);
			addRecipient(recipientOf,
					new BigInteger(JSON.getAsString(recipient.get(0))).longValue(),
					JSON.getAsLong(recipient.get(1)));
		}
	}

	public SelfRelonAttachment(long from, byte type, long reln, byte to_type, String to, Collection<Map.Entry<String, Long>> recipients_manual, int blockchainHeight, TransactionType txType) throws LegacyException.NotValidException {
		super(blockchainHeight);
		this.from = from;
		this.txType = txType;
		this.type = type;
		this.reln = reln;
		this.to_type = to_type;
		this.to = to;

		if (Consts.isToA__Type(this.to_type)) {
			this.to_a = Convert.parseUnsignedLong(this.to);
			this.to_s = null;
		} else {
			this.to_s = this.to;
			this.to_a = 0;
		}

		if (recipients_manual != null) {
			if (recipients_manual.size() > MAX_RECIPIENTS) {
				throw new LegacyException.NotValidException("Invalid number of recipients listed on self relon transaction");
			}
			HashMap<Long, Boolean> recipientOf = new HashMap<>();
			for (Map.Entry<String, Long> recipient : recipients_manual) {
				addRecipient(recipientOf, new BigInteger(recipient.getKey()).longValue(), recipient.getValue());
			}
		}
	}

	private void addRecipient(HashMap<Long, Boolean> recipientOf, long recipientId, long amountANNIES) throws LegacyException.NotValidException {
		if (recipientOf.containsKey(recipientId)) {
			throw new LegacyException.NotValidException("Duplicate recipient on self relon transaction");
		}
		if (amountANNIES < 0) {
			throw new LegacyException.NotValidException("Negative amountANNIES on self relon transaction");
		}
		recipientOf.put(recipientId, true);
		recipients_manual.add(new ArrayList<>(Arrays.asList(recipientId, amountANNIES)));
	}

	public Collection<List<Long>> getRecipients() {
		return Collections.unmodifiableCollection(recipients_manual);
	}

	@Override
	public TransactionType getTransactionType() {
		return txType;
	}

	@Override
	public String getAppendixName() {
		return "SelfRelon";
	}

	@Override
	public int getMySize() {
		int toSize = Consts.isToA__Type(to_type) ? 8 : 1 + Convert.toBytes(to_s).length;
		return 8 + 1 + 8 + 1 + toSize + 1 + recipients_manual.size() * 16;
	}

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
			buffer.put((byte) toBytes.length);
			buffer.put(toBytes);
		}
		buffer.put((byte) recipients_manual.size());
		for (List<Long> recipient : recipients_manual) {
			buffer.putLong(recipient.get(0));
			buffer.putLong(recipient.get(1));
		}
	}

	@Override
	public void putMyJSON(JsonObject attachment) {
		attachment.addProperty("from", Convert.toUnsignedLong(from));
		attachment.addProperty("type", type);
		attachment.addProperty("reln", Convert.toUnsignedLong(reln));
		attachment.addProperty("to_type", to_type);
		if (Consts.isToA__Type(to_type)) {
			attachment.addProperty("to", Convert.toUnsignedLong(to_a));
		} else {
			attachment.addProperty("to", to);
		}
		JsonArray recipientsJSON = new JsonArray();
		for (List<Long> recipient : recipients_manual) {
			JsonArray recipientJSON = new JsonArray();
			recipientJSON.add(Convert.toUnsignedLong(recipient.get(0)));
			recipientJSON.add(recipient.get(1).toString());
			recipientsJSON.add(recipientJSON);
		}
		attachment.add("recipients", recipientsJSON);
	}

	public long getFrom() {
		return from;
	}

	/** Validation records the sender here, since a self relon always comes from its sender. */
	public void setFrom(long from) {
		this.from = from;
	}

	public byte getType() {
		return type;
	}

	public long getReln() {
		return reln;
	}

	public byte getToType() {
		return to_type;
	}

	public String getTo() {
		return to;
	}

	public long getToA() {
		return to_a;
	}

	public String getToS() {
		return to_s;
	}

	public String getQuickString() {
		String SPACESEP = ":";
		return "from" + SPACESEP + getFrom() + " type" + SPACESEP + getType() + " reln" + SPACESEP + getReln() + " to_type" + SPACESEP + getToType() + " to" + SPACESEP + getTo();
	}

}//class
