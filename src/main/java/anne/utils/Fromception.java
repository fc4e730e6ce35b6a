/*
 * The context of validating one block's transactions when some of them use a nid that another
 * transaction of the same block makes ("from" a neuron still in its inception). The pre nids are
 * the nids the block's maker transactions will make, each seeded from its txid; the new nids are
 * the ones already made during this pass. A transaction whose from nid is neither is held back with
 * add. When a nid is missing altogether, the makers of the last blocks are scanned and the maker
 * transaction is replayed with an FC_REVALIDATE that redoes its neuron, and its account if asked.
 */
package anne.utils;

import anne.ANNE;
import anne.Block;
import anne.net.NetworkParametersAnneBase;

import brs.LegacyException;
import brs.Transaction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class Fromception {

	/** The height of the block being validated, 0 when unknown. */
	public int height_of_block = 0;

	/** Set while a forger validates a candidate block: nothing is stored then. */
	public Boolean bFORGER_RUN = false;

	/** Set when the forger wants stored transactions audited again. */
	public Boolean bREVALIDATE_AT_FORGE = false;

	public Boolean bMAKER_SCAN_DONE = false;

	private final HashSet<Long> preNids = new HashSet<Long>();
	private final HashSet<Long> nidHash = new HashSet<Long>();

	/** Transactions held back, by the nid they wait for. */
	private final HashMap<Long, List<Transaction>> waiting = new HashMap<Long, List<Transaction>>();

	/** Maker transactions found by doMakerScan, by the nid they make and by their txid. */
	private final HashMap<Long, Transaction> makerByNid = new HashMap<Long, Transaction>();
	private final HashMap<Long, Transaction> makerByTxid = new HashMap<Long, Transaction>();

	private final HashMap<Long, FC_REVALIDATE> revalidations = new HashMap<Long, FC_REVALIDATE>();

	public Fromception(int height_of_block, Collection<Transaction> block_transactions) {
		this.height_of_block = height_of_block;
		if (block_transactions == null) {
			return;
		}
		NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();
		for (Transaction tx : block_transactions) {
			if (npab.isMaker(tx)) {
				preNids.add(Conversions.getSeededLongFromAnotherLong(tx.getId()));
			}
		}
	}

	public Boolean isPreNid(Long nid) {
		return nid != null && preNids.contains(nid);
	}

	public void removePreNid(Long nid) {
		preNids.remove(nid);
	}

	public void addNewNid(Long nid) {
		if (nid != null) {
			nidHash.add(nid);
		}
	}

	public Boolean nidExists(Long nid) {
		return nid != null && nidHash.contains(nid);
	}

	public void removeNidHash(Long nid) {
		nidHash.remove(nid);
	}

	/**
	 * Holds tx back until nid exists.
	 */
	public void add(Long nid, Transaction tx) {
		List<Transaction> list = waiting.get(nid);
		if (list == null) {
			list = new ArrayList<Transaction>();
			waiting.put(nid, list);
		}
		if (!list.contains(tx)) {
			list.add(tx);
		}
	}

	/**
	 * Collects every maker transaction from the current height down to scan_back_to.
	 */
	public void doMakerScan(int scan_back_to) {
		NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();
		int top = ANNE.getHeight();
		for (int h = top; h >= scan_back_to && h >= 0; h--) {
			Block block = ANNE.getBlockchain().getBlockAtHeight(h);
			if (block == null) {
				continue;
			}
			for (Transaction tx : block.getTransactions()) {
				if (npab.isFromceptionTX(tx.getType().getType(), tx.getType().getSubtype(), tx)) {
					makerByNid.put(Conversions.getSeededLongFromAnotherLong(tx.getId()), tx);
					makerByTxid.put(tx.getId(), tx);
				}
			}
		}
		bMAKER_SCAN_DONE = true;
	}

	/**
	 * The txid of the scanned maker of nid, or null.
	 */
	public Long getMakerForNid(Long nid) {
		Transaction tx = makerByNid.get(nid);
		if (tx == null) {
			return null;
		}
		return tx.getId();
	}

	/**
	 * The replay record of txid, or null when txid is not being replayed.
	 */
	public FC_REVALIDATE isRevalidateHack(long txid) {
		return revalidations.get(txid);
	}

	/**
	 * Replays the maker so that both its neuron and its account are made again. Returns "" when
	 * the replay validated, the reason otherwise.
	 */
	public String revalidateHistoricTX_accoundAndNeuron(Long maker_txid) {
		return revalidate(maker_txid, true);
	}

	/**
	 * Replays the maker so that its neuron is made again; its account is left as it is.
	 */
	public String revalidateHistoricTX_makeNeuronOnly(Long maker_txid) {
		return revalidate(maker_txid, false);
	}

	private String revalidate(Long maker_txid, boolean bREDOACCT) {
		if (maker_txid == null) {
			return "no maker txid";
		}
		Transaction tx = makerByTxid.get(maker_txid);
		if (tx == null) {
			return "maker txid " + Conversions.getUnsignedString(maker_txid) + " was not found by the maker scan";
		}
		FC_REVALIDATE fcr = new FC_REVALIDATE(maker_txid, tx.getHeight(), true, bREDOACCT, DBHelper.txidExists(maker_txid));
		revalidations.put(maker_txid, fcr);
		try {
			Boolean done = ANNE.getTransactionService().validateFixMakeNeuronOnly(this, tx);
			if (done != null && !done) {
				return "txid " + Conversions.getUnsignedString(maker_txid) + " is not a maker";
			}
		} catch (LegacyException.ValidationException e) {
			return "maker txid " + Conversions.getUnsignedString(maker_txid) + " did not validate: " + e.getMessage();
		} finally {
			revalidations.remove(maker_txid);
		}
		return "";
	}

}
