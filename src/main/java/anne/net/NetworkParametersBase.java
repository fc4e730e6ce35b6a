/*
 * The part of a network configuration every network shares. It keeps the fixed settings a network
 * sets (getProperty answers them before the property files), the services initialize hands it,
 * the base transaction types (ordinary payment, arbitrary message) and the base API route,
 * broadcastTransaction, which sends the transactions the other routes build once the client has
 * signed them. Subclasses add their own types and routes after calling these.
 */
package anne.net;

import anne.ANNE;

import brs.Generator;
import brs.Transaction;
import brs.TransactionType;
import brs.http.APIServlet;
import brs.http.APITransactionManager;
import brs.http.BroadcastTransaction;
import brs.props.Prop;
import brs.services.AccountService;
import brs.services.ParameterService;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class NetworkParametersBase implements NetworkParameters {

	private static final Logger logger = LoggerFactory.getLogger(NetworkParametersBase.class);

	private final Map<String, String> properties = new HashMap<>();

	protected ParameterService parameterService;
	protected AccountService accountService;
	protected APITransactionManager apiTransactionManager;

	protected void setProperty(Prop<?> prop, String value) {
		properties.put(prop.getName(), value);
	}

	@Override
	public String getProperty(String key) {
		return properties.get(key);
	}

	@Override
	public void initialize(ParameterService parameterService, AccountService accountService, APITransactionManager apiTransactionManager) {
		this.parameterService = parameterService;
		this.accountService = accountService;
		this.apiTransactionManager = apiTransactionManager;
	}

	@Override
	public void adjustTransactionTypes(Map<TransactionType.Type, Map<Byte, TransactionType>> map) {
		map.computeIfAbsent(TransactionType.TYPE_PAYMENT, type -> new HashMap<>())
				.put(TransactionType.Payment.ORDINARY.getSubtype(), TransactionType.Payment.ORDINARY);
		map.computeIfAbsent(TransactionType.TYPE_MESSAGING, type -> new HashMap<>())
				.put(TransactionType.Messaging.ARBITRARY_MESSAGE.getSubtype(), TransactionType.Messaging.ARBITRARY_MESSAGE);
	}

	@Override
	public void adjustAPIs(Map<String, APIServlet.HttpRequestHandler> apis, Generator generator, APIServlet api) {
		if (api.addRoute("broadcastTransaction")) {
			apis.put("broadcastTransaction", new BroadcastTransaction(ANNE.getTransactionProcessor(), parameterService,
					ANNE.getTransactionService()));
		}
	}

	@Override
	public void unconfirmedTransactionAdded(Transaction transaction) {
		logger.debug("unconfirmed transaction {} added", transaction.getStringId());
	}
}
