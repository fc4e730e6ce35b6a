/*
 * Serves a peer's request for pending transactions. It fetches the processor's unconfirmed list
 * for that peer and keeps only those that pass the blockchain processor's tbab check for sending
 * to this peer. The kept transactions are returned as a JSON array under
 * "unconfirmedTransactions". Fingerprint marking for them is not done here but handed back as a
 * callback inside the returned ExtendedProcessRequest.
 */
package anne.peer;

import anne.ANNE;
import anne.BlockchainProcessorImpl;

import brs.Transaction;
import brs.TransactionProcessor;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

final class GetUnconfirmedTransactions extends PeerServlet.ExtendedPeerRequestHandler {
	private final TransactionProcessor transactionProcessor;

	GetUnconfirmedTransactions(TransactionProcessor transactionProcessor) {
		this.transactionProcessor = transactionProcessor;
	}

	@Override
	PeerServlet.ExtendedProcessRequest extendedProcessRequest(JsonObject request, final Peer peer) {

		JsonObject response = new JsonObject();
		List<Transaction> unconfirmedTransactions = transactionProcessor.getAllUnconfirmedTransactionsFor(peer);
		
		BlockchainProcessorImpl BPI = ANNE.getBlockchainProcessor();

		// Kept in step with transactionsData so the callback marks exactly the transactions placed
		// in the response, while skipped ones stay unmarked.
		List<Transaction> not_skipped = new ArrayList<Transaction>();		
		JsonArray transactionsData = new JsonArray();
		for (Transaction transaction : unconfirmedTransactions) {
			// Only share mempool transactions this peer is allowed to receive
			if(!BPI.tbab.verifyTXMEMPOOLViaTBAP_fromUsToThem(peer,transaction))
				continue;
			transactionsData.add(transaction.getJsonObject());
			not_skipped.add(transaction);
		}
		response.add("unconfirmedTransactions", transactionsData);
		return new PeerServlet.ExtendedProcessRequest(response,() -> {
			transactionProcessor.markFingerPrintsOf(peer, not_skipped);
		});
	}
}
