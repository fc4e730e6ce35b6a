/*
 * Fixed set of category tags for API endpoints, each carrying a display label and a one-line
 * description. A handler passes an array of these to its superclass constructor, as PropsDoc does
 * with EXPERIMENTAL.
 */
package anne.http;

public enum APITag {
    /**
     * Display names are free-form: some repeat the constant in capitals, others use title case,
     * spaces or hyphens. Code that matches on a tag should compare enum constants, not
     * getDisplayName text.
     */
    AAUTH("AAUTH", "Authentication and authorization endpoints"),
    A2A("A2A", "Application-to-application communication"),
    ACCOUNTS("Accounts", "Blockchain accounts, same as NID in hypergraph side."),
    ADF("ADF", "ANNE development fund."),
    ALTDATA("ALTDATA", "Alternative data storage and retrieval"),
    ANTOR("ANTOR", "Encrypted file tranfers via ants"),
    BLOCKS("Blocks", "Blockchain block operations and queries"),
    CROSS_CHAIN("Cross-Chain", "Cross-chain transactions and bridges"),
    CREATE_TRANSACTION("Create Transaction", "Transaction creation and signing"),
    DEBUG("Debug", "Intended for debugging purposes"),
    EXPERIMENTAL("Experimental", "Experimental, not yet supported"),
    EXTERNAL_DATA("External Data", "Uses non-datachain data"),
    FILES("Files", "File storage and management operations"),
    GHOSTNET("Ghost-Net", "Iteractions with GHOST-NET"),
    HYPERGRAPH("ANNE Hypergraph", "Hypergraph queries and operations"),
    INFO("Server Info", "Node information and network status"),
    LEGACY("legacy", "inherited function not yet tested, possible deprecation coming."),
    /**
     * Only a description: the localhost and config-flag restriction it states is not enforced by
     * the enum itself.
     */
    LOCALHOST_ONLY("Localhost only", "API functions only available to use via localhost access and only if the 'LocalhostAdminOn' flag in the annode config is turned on."),
    MESSAGES("Messages", "Message creation and retrieval"),
    METADATA("METADATA", "Metadata operations and management"),
    MINERV3("Mining V3", "Used in the new upgraded v3 miner.  Same protocol but more optimal signals."),
    MINING("Mining", "Mining, forging, and block creation"),
    ONBOARDING("Onboarding", "Onboard new users via public key and sendANNE transaction."),
    PAYMENTS("Payment relons", "Payment processing and transactions"),
    TRANSACTIONS("Transactions", "Transaction history and queries"),
    FEES("Fees", "Fee calculation and structure"),
    UTILS("Utils", "Utility functions and helpers"),
    ADMIN("Administrator", "Administrative and system management"),
    PEER_INFO("Server Peer Info", "Peer network information"),
    ERROR_REPORTING("Error Reporting", "Error logging and reporting");

    /**
     * Both fields are final and set only by the constructor, so a tag's text is fixed once the
     * enum loads.
     */
    private final String displayName;
    private final String description;

    /**
     * Enum constructors are implicitly private, so tags are added only as constants above. Their
     * declaration order sets ordinal() and the order of values().
     */
    APITag(String displayName, String description) {
        this.displayName = displayName;
        this.description = description;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDescription() {
        return description;
    }
}
