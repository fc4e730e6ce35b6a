/*
 * Central table of JSON key names for the node's API responses. Each String constant is a key that
 * handlers and filters write into response objects. Many keys also have an APIResponseField built
 * from the same key, a type label and a description text, so a field's wire name and its
 * description sit side by side. Changing a constant's value changes the wire format that clients
 * read. The class holds only static state created when it loads, with no methods and no call order
 * to respect.
 */
package anne.http;

/**
 * Holds no instance state. The String keys are compile-time constants, so code compiled against
 * them embeds the literal text, and changing a value means recompiling its users. The
 * APIResponseField objects are built once when the class loads.
 */
public class APIRFS {

    /**
     * Keys for a single account object and for a collection of them; neither has a paired
     * APIResponseField.
     */
    public static final String ACCOUNT_RESPONSE = "account";
    public static final String ACCOUNTS_RESPONSE = "accounts";


    /**
     * Clients match keys exactly, so the mix of snake_case keys like this one and camelCase keys
     * further down must stay as written.
     */
    public static final String LATEST_VERSION_RESPONSE = "latest_version";
    public static APIResponseField LATEST_VERSION = new APIResponseField(
            LATEST_VERSION_RESPONSE,
            "string",
            "The latest version that is available."
    );
    /**
     * The description names two network values, but the field is typed only as a string, so
     * nothing here limits which value is sent.
     */
    public static final String NETWORK_RESPONSE = "network";
    public static APIResponseField NETWORK = new APIResponseField(
            NETWORK_RESPONSE,
            "string",
            "The network this annode is on.  ANNE (MAINNET) or ANNE-TESTNET"
    );
    /**
     * Clients see the literal key text, not the Java constant name, so renaming a constant is
     * harmless while editing the quoted text breaks readers.
     */
    public static final String ANNODE_ZIP_NID_RESPONSE = "annode_zip_nid";
    public static APIResponseField ANNODE_ZIP_NID = new APIResponseField(
            ANNODE_ZIP_NID_RESPONSE,
            "string",
            "The NID of the latest anne-node .zip file for this network."
    );

    public static final String MARIA_SNAP_NID_RESPONSE = "mariah_snap_nid";
    public static APIResponseField MARIA_SNAP = new APIResponseField(
            MARIA_SNAP_NID_RESPONSE,
            "string",
            "The NID of the latest maria snap for easy loading."
    );
    public static final String MARIA_SNAP_NAME_RESPONSE = "mariah_snap_name";
    public static APIResponseField MARIA_SNAP_NAME = new APIResponseField(
            MARIA_SNAP_NAME_RESPONSE,
            "string",
            "The name (for display, and height of snap) of the latest mariah snap for easy loading."
    );
    /**
     * A char flag taking 'y' or 'n' rather than a JSON boolean, unlike BROADCASTED and
     * VALID_REAL_PUB_KEY; KEYLESS uses the same y/n convention.
     */
    public static final String ACTIVATED_RESPONSE = "activated";
    public static APIResponseField ACTIVATED = new APIResponseField(
            ACTIVATED_RESPONSE,
            "char",
            "y for account is activated, n for account is not activated (blockchain-side onboarding)"
    );
    /**
     * Plain key strings with no APIResponseField. The two anndle keys and NEURON_NAME lack the
     * _RESPONSE suffix but are ordinary key text like the rest.
     */
    public static final String AMOUNT_ANNIES_RESPONSE = "amountANNIES";
    public static final String ANNDLE_NAME = "anndle_name";
    public static final String ANNDLE_NID = "anndle_nid";
    /**
     * Built from a literal key with no matching String constant, so there is no shared constant
     * for writers of this key; PAYMENT_RELONS and RELONS are built the same way.
     */
    public static APIResponseField AWARENESS_RELONS = new APIResponseField(
            "awareness",
            "array",
            "An Array of Awareness Relons"
    );
    /**
     * ANNIES_RESPONSE and BALANCE_ANNIES_RESPONSE hold the same text, balanceANNIES, so ANNIES and
     * BALANCE_NQT describe one JSON key. If both are added to one Gson JsonObject, the second
     * addProperty replaces the first. By the ratio in the description, 250 annies would be 2.5
     * coins.
     */
    public static final String ANNIES_RESPONSE = "balanceANNIES";
    public static APIResponseField ANNIES = new APIResponseField(
            ANNIES_RESPONSE,
            "long",
            "balance in annies, the lowest unit of measure.  100 annies per annoecoin."
    );

    public static final String ATTACHMENT_BYTES_RESPONSE = "attachmentBytes";
    public static final String ATTACHMENT_RESPONSE = "attachment";
    public static final String BALANCE_ANNIES_RESPONSE = "balanceANNIES";
    public static APIResponseField BALANCE_NQT = new APIResponseField(
            BALANCE_ANNIES_RESPONSE,
            "long",
            "balance in annies, legacy field, same as annies"
    );

    /**
     * BLOCK_REWARD_NQT_RESPONSE and BLOCK_REWARD_RESPONSE are distinct key texts, so setting one
     * never fills the other.
     */
    public static final String BASE_TARGET_RESPONSE = "baseTarget";
    public static final String BLOCK_IDS_RESPONSE = "blockIds";
    public static final String BLOCK_REWARD_NQT_RESPONSE = "blockRewardNQT";
    public static final String BLOCK_REWARD_RESPONSE = "blockReward";
    public static final String BLOCK_RESPONSE = "block";
    /**
     * block_height and the later height key carry the same description text but are separate keys,
     * so the chain height can appear under either name or both.
     */
    public static final String BLOCK_HEIGHT_RESPONSE = "block_height";
    public static APIResponseField BLOCK_HEIGHT = new APIResponseField(
            BLOCK_HEIGHT_RESPONSE,
            "ing",
            "Height of the blockchain at the time of the query."
    );

    public static final String BLOCK_SIGNATURE_RESPONSE = "blockSignature";
    public static final String BLOCK_TIMESTAMP_RESPONSE = "blockTimestamp";
    public static final String BLOCKS_RESPONSE = "blocks";

    /**
     * A JSON boolean, in contrast to the y/n char flags used for account state.
     */
    public static final String BROADCASTED_RESPONSE = "broadcasted";
    public static APIResponseField BROADCASTED = new APIResponseField(
            BROADCASTED_RESPONSE,
            "boolean",
            "Whether transaction was broadcast"
    );
    public static final String CONFIRMATIONS_RESPONSE = "confirmations";
    public static final String CREATION_BYTES_RESPONSE = "creationBytes";
    public static final String DATA_RESPONSE = "data";
    public static final String DEADLINE_ACTION_RESPONSE = "deadlineAction";
    public static final String DEADLINE_RESPONSE = "deadline";
    public static final String DECISION_RESPONSE = "decision";
    public static final String DECRYPTED_MESSAGE_RESPONSE = "decryptedMessage";
    public static final String DEPRECATION_RESPONSE = "deprecation";
    public static final String DESCRIPTION_RESPONSE = "description";
    public static final String DONE_RESPONSE = "done";

    /**
     * ERROR_RECOURSE lacks the _RESPONSE suffix but is a key string like its neighbors;
     * ERROR_RESPONSE is the bare key error.
     */
    public static final String EC_BLOCK_HEIGHT_RESPONSE = "ecBlockHeight";
    public static final String EC_BLOCK_ID_RESPONSE = "ecBlockId";
    public static final String ERROR_CODE_RESPONSE = "errorCode";
    public static final String ERROR_DESCRIPTION_RESPONSE = "errorDescription";
    public static final String ERROR_RECOURSE = "errorRecourse";

    public static final String ERROR_RESPONSE = "error";
    public static final String ESCROWS_RESPONSE = "escrows";
    public static final String FEE_ANNIES_RESPONSE = "feeANNIES";
    /**
     * Type labels here are free text with no fixed vocabulary: this one says JsonObject, while
     * NAPLEX_RELONS and NARR_RELONS say object, and others use int, long, string, char, boolean or
     * array.
     */
    public static final String FILEJO_RESPONSE = "filejo";
    public static APIResponseField FILEJO = new APIResponseField(
            FILEJO_RESPONSE,
            "JsonObject",
            "The file details."
    );


    /**
     * Counted in annies like the balance fields and typed long.
     */
    public static final String FORGED_BALANCE_ANNIES_RESPONSE = "forgedBalanceANNIES";
    public static APIResponseField FORGED_BALANCE_NQT = new APIResponseField(
            FORGED_BALANCE_ANNIES_RESPONSE,
            "long",
            "annies this NID has forged via Solo or Share mining.  Unclear if this is a legit metric.  Need to audit."
    );
    public static final String FREQUENCY_RESPONSE = "frequency";
    public static final String FULL_HASH_RESPONSE = "fullHash";
    public static final String GENERATION_SIGNATURE_RESPONSE = "generationSignature";
    public static final String GENERATOR_PUBLIC_KEY_RESPONSE = "generatorPublicKey";
    public static final String GENERATOR_RESPONSE = "generator";
    public static final String HEIGHT_RESPONSE = "height";
    /**
     * Same description as BLOCK_HEIGHT but under the key height.
     */
    public static APIResponseField HEIGHT = new APIResponseField(
            HEIGHT_RESPONSE,
            "int",
            "Height of the blockchain at the time of the query."
    );

    public static final String ID_RESPONSE = "id";
    public static final String KEYLESS_RESPONSE = "keyless";
    /**
     * Same y/n char convention as ACTIVATED.
     */
    public static APIResponseField KEYLESS = new APIResponseField(
            KEYLESS_RESPONSE,
            "char",
            "y for account is keyless, n for account is not keyless"
    );

    public static final String KEY_VALUES_RESPONSE = "keyValues";
    public static final String LAST_BLOCK_REWARD_NQT_RESPONSE = "lastBlockRewardNQT";
    public static final String LAST_BLOCK_REWARD_RESPONSE = "lastBlockReward";
    public static final String LAST_UNCONFIRMED_TRANSACTION_TIMESTAMP_RESPONSE = "lastUnconfirmedTransactionTimestamp";

    /**
     * Free informational text, separate from the error, errorCode and errorDescription keys.
     */
    public static final String MESSAGE_RESPONSE = "message";
    public static APIResponseField MESSAGE = new APIResponseField(
            MESSAGE_RESPONSE,
            "string",
            "An informational message to help contextualize the return data"
    );


    public static final String NAME_RESPONSE = "name";

    /**
     * NAPLEX_RELONS and NARR_RELONS are typed object, and their descriptions say each wraps a
     * results array. PAYMENT_RELONS and AWARENESS_RELONS are typed array directly.
     */
    public static final String NAPLEX_RESPONSE = "naplex";
    public static APIResponseField NAPLEX_RELONS = new APIResponseField(
            NAPLEX_RESPONSE,
            "object",
            "An object with results Array of naplex records."
    );



    public static final String NARRS_RESPONSE = "narrs";

    public static APIResponseField NARR_RELONS = new APIResponseField(
            NARRS_RESPONSE,
            "object",
            "An object with results Array of narr relons."
    );

    public static final String NEURON_NAME = "neuron_name";

    public static final String NEXT_BLOCK_RESPONSE = "nextBlock";
    public static final String NEXT_INDEX_RESPONSE = "nextIndex";
    /**
     * The nid key identifies the account; PUBLIC_KEY and VALID_REAL_PUB_KEY describe the key bound
     * to that same NID.
     */
    public static final String NID_RESPONSE = "nid";
    public static APIResponseField NID = new APIResponseField(
            NID_RESPONSE,
            "string",
            "The NID of the account this balance applies to"
    );


    public static final String NONCE_RESPONSE = "nonce";
    public static final String NUMBER_PEERS_SENT_TO_RESPONSE = "numberPeersSentTo";
    public static final String NUMBER_OF_TRANSACTIONS_RESPONSE = "numberOfTransactions";
    public static final String PAYLOAD_HASH_RESPONSE = "payloadHash";
    public static final String PAYLOAD_LENGTH_RESPONSE = "payloadLength";

    public static APIResponseField PAYMENT_RELONS = new APIResponseField(
            "payments",
            "array",
            "An Array of Payment Relons"
    );

    public static final String PERIOD_RESPONSE = "period";
    public static final String PREVIOUS_BLOCK_HASH_RESPONSE = "previousBlockHash";
    public static final String PREVIOUS_BLOCK_RESPONSE = "previousBlock";
    public static final String PUBLIC_KEY_RESPONSE = "publicKey";
    public static APIResponseField PUBLIC_KEY = new APIResponseField(
            PUBLIC_KEY_RESPONSE,
            "string",
            "The hexstring public key of the NID/account"
    );

    /**
     * The Java name is singular but the key text is reasons, so clients must look for the plural.
     */
    public static final String REASON_RESPONSE = "reasons";
    public static APIResponseField REASON = new APIResponseField(
            REASON_RESPONSE,
            "string",
            "The reason the status is not good"
    );
    public static final String RECIPIENT_RS_RESPONSE = "recipientRS";
    public static final String RECIPIENT_RESPONSE = "recipient";
    public static final String RECIPIENTS_RESPONSE = "recipients";
    public static final String REFERENCED_TRANSACTION_FULL_HASH_RESPONSE = "referencedTransactionFullHash";

    /**
     * RELONS uses the literal result, the same text as RESULT_RESPONSE, so RELONS and RESULT
     * describe one key with different descriptions. Only one value can occupy it in a single JSON
     * object.
     */
    public static APIResponseField RELONS = new APIResponseField(
            "result",
            "array",
            "An Array of Narr Relons"
    );

    /**
     * The key text is requestProcessingTime, not the constant's spelling; the value is a
     * millisecond count typed int.
     */
    public static final String REQUESTED_PROCESSING_TIME_RESPONSE = "requestProcessingTime";
    public static APIResponseField REQUESTED_PROCESSING_TIME = new APIResponseField(
            REQUESTED_PROCESSING_TIME_RESPONSE,
            "int",
            "The ms the annode took to fulfill the request"
    );

    public static final String RESULT_RESPONSE = "result";

    public static APIResponseField RESULT = new APIResponseField(
            RESULT_RESPONSE,
            "array",
            "An array of objects"
    );

    /**
     * results differs from result by one letter. Per the descriptions, results is an int count and
     * result the array, so a result array of 3 objects goes with results equal to 3.
     */
    public static final String RESULTS_RESPONSE = "results";

    public static APIResponseField RESULTS = new APIResponseField(
            RESULTS_RESPONSE,
            "int",
            "The count of objects in the results return array"
    );

    public static final String REQUIRED_SIGNERS_RESPONSE = "requiredSigners";
    public static final String REWARD_RECIPIENT_RESPONSE = "rewardRecipient";

    /**
     * Described as an estimate that counts mempool transactions and fees, so it can differ from
     * the value under balanceANNIES.
     */
    public static final String SCATBALANCE_RESPONSE = "scatbalance";
    public static APIResponseField SCATBALANCE = new APIResponseField(
            SCATBALANCE_RESPONSE,
            "long",
            "The best estimate of present balance considering mempool transactions in/out and fire fees"
    );

    public static final String SCOOP_NUM_RESPONSE = "scoopNum";
    public static final String SENDER_PUBLIC_KEY_RESPONSE = "senderPublicKey";
    public static final String SENDER_RS_RESPONSE = "senderRS";
    public static final String SENDER_RESPONSE = "sender";
    /**
     * Named as a parameter but used here as the response key share_miner_list for an array field.
     */
    public static final String SHARE_MINER_LIST_PARAMETER = "share_miner_list";
    public static APIResponseField SHARE_MINER_LIST = new APIResponseField(
            SHARE_MINER_LIST_PARAMETER,
            "array",
            "Array of share miner objects documenting the list of known SMs for this block round"
    );
    public static final String SIGNATURE_HASH_RESPONSE = "signatureHash";
    public static final String SIGNATURE_RESPONSE = "signature";
    public static final String SIGNERS_RESPONSE = "signers";
    /**
     * IPBlockFilter writes this key with the value bad when it rejects a request, and the
     * description gives good for no errors.
     */
    public static final String STATUS_RESPONSE = "status";
    public static APIResponseField STATUS = new APIResponseField(
            STATUS_RESPONSE,
            "string",
            "Status 'good' for no errors."
    );
    public static final String SUBSCRIPTIONS_RESPONSE = "subscriptions";
    public static final String SUBTYPE_RESPONSE = "subtype";

    /**
     * Companion to LATEST_VERSION. Both are plain strings, so any ordering between versions is
     * left to the reader of the response.
     */
    public static final String THIS_VERSION_RESPONSE = "this_version";
    public static APIResponseField THIS_VERSION = new APIResponseField(
            THIS_VERSION_RESPONSE,
            "string",
            "The version this annode is on."
    );

    public static final String TIME_NEXT_RESPONSE = "timeNext";
    public static final String TIME_RESPONSE = "time";
    public static final String TIMESTAMP_RESPONSE = "timestamp";

    /**
     * Totals in annies, kept apart from the per-transaction amount and fee keys above.
     */
    public static final String TOTAL_AMOUNT_ANNIES_RESPONSE = "totalAmountANNIES";
    public static final String TOTAL_FEE_ANNIES_RESPONSE = "totalFeeANNIES";

    public static final String TRANSACTION_BYTES_RESPONSE = "transactionBytes";
    public static final String TRANSACTION_JSON_RESPONSE = "transactionJSON";
    public static final String TRANSACTION_RESPONSE = "transaction";
    /**
     * TXID documents the transaction key as a string ID; TRANSACTION_JSON_RESPONSE and
     * TRANSACTION_BYTES_RESPONSE are separate keys.
     */
    public static APIResponseField TXID = new APIResponseField(
            TRANSACTION_RESPONSE,
            "string",
            "Transaction ID"
    );
    public static final String TRANSACTIONS_RESPONSE = "transactions";
    public static final String TYPE_RESPONSE = "type";

    /**
     * A JSON boolean. Per its description, an empty public key created for a keyless account
     * counts as not real.
     */
    public static final String VALID_REAL_PUB_KEY_RESPONSE = "valid_real_pub_key";
    public static APIResponseField VALID_REAL_PUB_KEY = new APIResponseField(
            VALID_REAL_PUB_KEY_RESPONSE,
            "boolean",
            "Is the pubkey valid and real?  (protocol creates empty pubkeys for keyless neurons, those are NOT real)"
    );

    /**
     * Typed string in its description, unlike the long balance fields, so readers should not
     * assume a numeric JSON value under this key.
     */
    public static final String UNCONFIRMED_BALANCE_ANNIES_RESPONSE = "unconfirmedBalanceANNIES";
    public static APIResponseField UNCONFIRMED_BALANCE_NQT = new APIResponseField(
            UNCONFIRMED_BALANCE_ANNIES_RESPONSE,
            "string",
            "Legacy field.  Unreliable and confusing."
    );



    /**
     * The remaining keys, none with a paired APIResponseField.
     */
    public static final String UNCONFIRMED_TRANSACTIONS_IDS_RESPONSE = "unconfirmedTransactionIds";
    public static final String UNCONFIRMED_TRANSACTIONS_RESPONSE = "unconfirmedTransactions";
    public static final String UNSIGNED_TRANSACTION_BYTES_RESPONSE = "unsignedTransactionBytes";
    public static final String URI_RESPONSE = "uri";
    public static final String VALIDATE_RESPONSE = "validate";
    public static final String VALUE_RESPONSE = "value";
    public static final String VERIFY_RESPONSE = "verify";
    public static final String VERSION_RESPONSE = "version";

}
