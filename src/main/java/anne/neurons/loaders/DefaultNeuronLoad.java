/*
 * Loads the default neurons and relons that a node adds to its store outside any transaction
 * (BOOTFIX). preloadNeuron makes a neuron at a fixed nid, ties it to its parent and gives its
 * account the public key it comes with. The loadDefaultRelon* methods write one relon each, to a
 * nid, a blob, a number or a string; the relon's id is seeded from its own content, so loading
 * the same relon again finds it stored and writes nothing.
 */
package anne.neurons.loaders;

import anne.ANNE;
import anne.neurons.NeuronKeylessClass;
import anne.utils.Consts;
import anne.utils.Conversions;
import anne.utils.DBHelper;

import brs.Account;
import brs.LegacyException;
import brs.util.Convert;

import org.jooq.DSLContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultNeuronLoad {

	private static final Logger logger = LoggerFactory.getLogger(DefaultNeuronLoad.class);

	public static final byte TO_TYPE_ANNE = 1;
	public static final byte TO_TYPE_NUMBER = 4;
	public static final byte TO_TYPE_STRING = 7;
	public static final byte TO_TYPE_BLOB = 8;

	/**
	 * Makes the neuron nid named name, a class (reln NID_CLASS) or an instance (reln NID_INST) of
	 * parent, owned by ANNE, and applies pubkeyhex to its account. Returns the nid, or null when
	 * the nid could not be made.
	 */
	public static Long preloadNeuron(DSLContext ctx, String name, Long nid, Long reln, Long parent, String pubkeyhex) {

		Long txidemulated = Conversions.getSeededLongFromAnotherLong(nid);
		NeuronKeylessClass neuron = new NeuronKeylessClass(name, null, "", Byte.valueOf((byte) 7), txidemulated, parent);
		neuron.setOwnedBy(Consts.NID_ANNE);
		neuron.setParent(parent);
		neuron.setNType(Consts.NID_CLASS.equals(reln) ? (byte) 0 : (byte) 1);
		neuron.setNewEmulatedManual(nid);

		try {
			neuron.makekeyless_manual(ctx, nid);
		} catch (LegacyException.NotCurrentlyValidException e) {
			logger.warn("preload of neuron {} ({}) failed: {}", name, nid, e.getMessage());
			return null;
		}

		byte[] pubkey = new byte[32];
		if (pubkeyhex != null && pubkeyhex.length() == 64) {
			pubkey = Convert.parseHexString(pubkeyhex);
		}
		Account account = Account.getOrAddAccount(nid);
		account.apply(pubkey, ANNE.getHeight());

		return nid;
	}

	/**
	 * A relon from from_nid to the neuron to_a; to_s is kept beside it when given.
	 */
	public static Long loadDefaultRelon(DSLContext ctx, byte type, Long from_nid, Long reln, Long to_a, String to_s) {
		return load(type, from_nid, reln, TO_TYPE_ANNE, to_a, to_s);
	}

	public static Long loadDefaultRelon(DSLContext ctx, byte type, Long from_nid, Long reln, Long to_a) {
		return load(type, from_nid, reln, TO_TYPE_ANNE, to_a, null);
	}

	public static Long loadDefaultRelonToBlob(DSLContext ctx, byte type, Long from_nid, Long reln, String blob) {
		return load(type, from_nid, reln, TO_TYPE_BLOB, null, blob);
	}

	/**
	 * The number is stored as text and, when it parses, as its value too.
	 */
	public static Long loadDefaultRelonToNumber(DSLContext ctx, byte type, Long from_nid, Long reln, String number) {
		Long value = null;
		try {
			value = Long.parseLong(number.trim());
		} catch (NumberFormatException e) {
			logger.warn("default relon number '{}' of {} is not a number", number, from_nid);
		}
		return load(type, from_nid, reln, TO_TYPE_NUMBER, value, number);
	}

	public static Long loadDefaultRelonToString(DSLContext ctx, byte type, Long from_nid, Long reln, String text, Long to_a) {
		return load(type, from_nid, reln, TO_TYPE_STRING, to_a, text);
	}

	/**
	 * Writes the relon unless one with the same seeded id is stored; returns that id.
	 */
	private static Long load(byte type, Long from_nid, Long reln, byte to_type, Long to_a, String to_s) {
		Long txid = Conversions.getSeededLongFromString("default" + from_nid + "_" + type + "_" + reln + "_" + to_type
				+ "_" + to_a + "_" + to_s);
		if (DBHelper.txidExists(txid)) {
			return txid;
		}
		DBHelper.insertManualStandardRelon(txid, from_nid, Byte.valueOf(type), reln, Byte.valueOf(to_type), to_a, to_s);
		return txid;
	}

}
