/*
 * Declares the hooks a network configuration plugs into the node. These cover setup through
 * initialize and then init2, property lookup, and edits to the transaction-type table and the API
 * handler map. They also include a block reward distribution call and callbacks for when
 * unconfirmed transactions are added or removed and when transactions are applied.
 */
package anne.net;

import anne.Block;

import brs.Account;
import brs.Generator;
import brs.Transaction;
import brs.TransactionType;
import brs.http.APIServlet;
import brs.http.APITransactionManager;
import brs.services.AccountService;
import brs.services.ParameterService;

import java.util.Map;

public interface NetworkParameters {
	
	public void initialize(ParameterService parameterService, AccountService accountService2, APITransactionManager apiTransactionManager);
	
	public void init2();
	
	public String getProperty(String key);
	
	public void adjustTransactionTypes(Map<TransactionType.Type, Map<Byte, TransactionType>> ref);
	
	public void adjustAPIs(Map<String, APIServlet.HttpRequestHandler> map, Generator generator, APIServlet servlet);

	public void getBlockRewardDistribution_GHOSTNET(Account stakeaccount, int height, Block block) ;
	
	public void unconfirmedTransactionAdded(Transaction transaction);
	
	public void unconfirmedTransactionRemoved(Transaction transaction);
	
	public void transactionApplied(Transaction transaction);
}
