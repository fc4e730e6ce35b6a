/*
 * A transaction or request that breaks one of ANNE's own rules. Each nested kind names the rule
 * and carries its own errorCode, which the API writes into its "errorCode" field next to the
 * message. As a NotValidException it travels through every validation path that declares the
 * legacy exceptions.
 */
package anne.utils.exceptions;

import brs.LegacyException;

public class AnneException extends LegacyException.NotValidException {

	public final int errorCode;

	public AnneException(String message) {
		this(message, 10);
	}

	protected AnneException(String message, int errorCode) {
		super(message);
		this.errorCode = errorCode;
	}

	/** The amount paid does not match what the rule asks for. */
	public static class AmountProblem extends AnneException {
		public AmountProblem(String message) {
			super(message, 11);
		}
	}

	/** This node's mode does not allow the request right now. */
	public static class ANNODE_MODE extends AnneException {
		public ANNODE_MODE(String message) {
			super(message, 12);
		}
	}

	/** This node runs a version below the active brick point. */
	public static class BRICKED extends AnneException {
		public BRICKED(String message) {
			super(message, 13);
		}
	}

	/** The same request was already handled. */
	public static class DUPE_PREVENTION extends AnneException {
		public DUPE_PREVENTION(String message) {
			super(message, 14);
		}
	}

	/** A neuron with this text already exists in ANNE's worldview. */
	public static class DupeNeuronInANNEWV extends AnneException {
		public DupeNeuronInANNEWV(String message) {
			super(message, 15);
		}
	}

	/** The fund cannot pay out. */
	public static class FundHasNoFunds extends AnneException {
		public FundHasNoFunds(String message) {
			super(message, 16);
		}
	}

	/** A general protocol rule is broken. */
	public static class GenProtocolRuleBreak extends AnneException {
		public GenProtocolRuleBreak(String message) {
			super(message, 17);
		}
	}

	/** The request is fine but its result already exists. */
	public static class GoodBut extends AnneException {
		public GoodBut(String message) {
			super(message, 18);
		}
	}

	/** The sender may not do this. */
	public static class ILLEGAL_ATTEMPT extends AnneException {
		public ILLEGAL_ATTEMPT(String message) {
			super(message, 19);
		}
	}

	/** No free nid was found within the retry limit. */
	public static class MAXKEYITERATIONS extends AnneException {
		public MAXKEYITERATIONS(String message) {
			super(message, 20);
		}
	}

	/** The neuron has to be generated again. */
	public static class MUST_REGEN_NEURON extends AnneException {
		public MUST_REGEN_NEURON(String message) {
			super(message, 21);
		}
	}

	/** The relon's fields do not fit together. */
	public static class MalformedRelon extends AnneException {
		public MalformedRelon(String message) {
			super(message, 22);
		}
	}

	/** The neuron has to be keyless. */
	public static class MustBeKeyless extends AnneException {
		public MustBeKeyless(String message) {
			super(message, 23);
		}
	}

	/** The sender has to own the neuron. */
	public static class MustBeOwner extends AnneException {
		public MustBeOwner(String message) {
			super(message, 24);
		}
	}

	/** The neuron is frozen. */
	public static class NeuronIsFroze extends AnneException {
		public NeuronIsFroze(String message) {
			super(message, 25);
		}
	}

	/** The sender or target is redlisted. */
	public static class REDLIST extends AnneException {
		public REDLIST(String message) {
			super(message, 26);
		}
	}

	/** The reln is reserved for another transaction. */
	public static class RESERVED_RELN extends AnneException {
		public RESERVED_RELN(String message) {
			super(message, 27);
		}
	}

	/** A rule kept by ANNE's master accounts is broken. */
	public static class THEMOTHER extends AnneException {
		public THEMOTHER(String message) {
			super(message, 28);
		}
	}

	/** A neuron or account named by the transaction does not exist. */
	public static class UnknownNeuron extends AnneException {
		public UnknownNeuron(String message) {
			super(message, 29);
		}
	}

	/** The fees are not paid to the recipients the rule names. */
	public static class WrongNeuronFeeRecipient extends AnneException {
		public WrongNeuronFeeRecipient(String message) {
			super(message, 30);
		}
	}

	/** The relon type (dimension) is wrong for this reln. */
	public static class WrongRelonDimension extends AnneException {
		public WrongRelonDimension(String message) {
			super(message, 31);
		}
	}

	/** The transaction is signed by the wrong account. */
	public static class WrongTXSigner extends AnneException {
		public WrongTXSigner(String message) {
			super(message, 32);
		}
	}

	/** This reln needs another transaction type. */
	public static class WrongTXType extends AnneException {
		public WrongTXType(String message) {
			super(message, 33);
		}
	}
}
