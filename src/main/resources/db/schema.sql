-- The node database schema (MariaDB).
-- Db.init runs this file statement by statement on every start, so each statement must be
-- repeatable (IF NOT EXISTS / OR REPLACE). The jOOQ classes in anne.db are generated from it.

-- The chain: blocks and their transactions.
CREATE TABLE IF NOT EXISTS block (
  id BIGINT NOT NULL,
  version INT NOT NULL,
  timestamp INT NOT NULL,
  previous_block_id BIGINT NULL,
  total_amount BIGINT NOT NULL,
  total_fee BIGINT NOT NULL,
  payload_length INT NOT NULL,
  generator_public_key VARBINARY(32) NOT NULL,
  previous_block_hash VARBINARY(32) NULL,
  height INT NOT NULL,
  generation_signature VARBINARY(64) NOT NULL,
  block_signature VARBINARY(64) NOT NULL,
  payload_hash VARBINARY(32) NOT NULL,
  generator_id BIGINT NOT NULL,
  nonce BIGINT NOT NULL,
  solution_seconds INT NOT NULL DEFAULT 0,
  sm1 BIGINT NULL,
  sm2 BIGINT NULL,
  sm3 BIGINT NULL,
  sm4 BIGINT NULL,
  sm5 BIGINT NULL,
  sm6 BIGINT NULL,
  sm7 BIGINT NULL,
  sm1_ba BIGINT NULL,
  sm2_ba BIGINT NULL,
  sm3_ba BIGINT NULL,
  sm4_ba BIGINT NULL,
  sm5_ba BIGINT NULL,
  sm6_ba BIGINT NULL,
  sm7_ba BIGINT NULL,
  CONSTRAINT pk_block PRIMARY KEY (id),
  CONSTRAINT uk_block_height UNIQUE (height)
);
CREATE INDEX IF NOT EXISTS idx_block_generator ON block (generator_id);

CREATE TABLE IF NOT EXISTS transaction (
  id BIGINT NOT NULL,
  deadline SMALLINT NOT NULL,
  sender_public_key VARBINARY(32) NOT NULL,
  recipient_id BIGINT NULL,
  amount BIGINT NOT NULL,
  fee BIGINT NOT NULL,
  referenced_transaction_fullhash VARBINARY(32) NULL,
  height INT NOT NULL,
  block_id BIGINT NOT NULL,
  block_index INT NOT NULL DEFAULT 0,
  signature VARBINARY(64) NULL,
  timestamp INT NOT NULL,
  type TINYINT NOT NULL,
  subtype TINYINT NOT NULL,
  sender_id BIGINT NOT NULL,
  block_timestamp INT NOT NULL,
  full_hash VARBINARY(32) NOT NULL,
  version TINYINT NOT NULL,
  attachment_bytes BLOB NULL,
  has_message BOOLEAN NOT NULL DEFAULT FALSE,
  has_encrypted_message BOOLEAN NOT NULL DEFAULT FALSE,
  has_public_key_announcement BOOLEAN NOT NULL DEFAULT FALSE,
  has_encrypttoself_message BOOLEAN NOT NULL DEFAULT FALSE,
  ec_block_height INT NULL,
  ec_block_id BIGINT NULL,
  CONSTRAINT pk_transaction PRIMARY KEY (id),
  CONSTRAINT uk_transaction_full_hash UNIQUE (full_hash)
);
CREATE INDEX IF NOT EXISTS idx_transaction_block ON transaction (block_id, block_index);
CREATE INDEX IF NOT EXISTS idx_transaction_sender ON transaction (sender_id);
CREATE INDEX IF NOT EXISTS idx_transaction_recipient ON transaction (recipient_id);
CREATE INDEX IF NOT EXISTS idx_transaction_height ON transaction (height);

-- Account balances and keys, one row per account and height (latest marks the current one), so
-- a pop-off can drop the rows above a height.
CREATE TABLE IF NOT EXISTS account (
  id BIGINT NOT NULL,
  height INT NOT NULL,
  latest BOOLEAN NOT NULL DEFAULT TRUE,
  creation_height INT NOT NULL,
  public_key VARBINARY(32) NULL,
  key_height INT NULL,
  balance BIGINT NOT NULL DEFAULT 0,
  unconfirmed_balance BIGINT NOT NULL DEFAULT 0,
  forged_balance BIGINT NOT NULL DEFAULT 0,
  CONSTRAINT pk_account PRIMARY KEY (id, height)
);
CREATE INDEX IF NOT EXISTS idx_account_latest ON account (id, latest);
CREATE INDEX IF NOT EXISTS idx_account_height ON account (height);

-- The hypergraph: neurons, one row per version (latest marks the current one).
CREATE TABLE IF NOT EXISTS neurons (
  nid BIGINT NOT NULL,
  height INT NOT NULL,
  latest BOOLEAN NOT NULL DEFAULT TRUE,
  transaction_id BIGINT NULL,
  text TEXT NULL,
  be BIGINT NULL,
  owned_by BIGINT NULL,
  sponsored_by BIGINT NULL,
  ntype TINYINT NOT NULL DEFAULT 0,
  origin TINYINT NOT NULL DEFAULT 0,
  freeze TINYINT NOT NULL DEFAULT 0,
  confirmed TINYINT NOT NULL DEFAULT 0,
  boosties BIGINT NOT NULL DEFAULT 0,
  anbl_id BIGINT NULL,
  price_lvl INT NOT NULL DEFAULT 0,
  prev_annex_price BIGINT NULL,
  prev_annex_hash VARBINARY(32) NULL,
  firstseen_tis TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
  CONSTRAINT pk_neurons PRIMARY KEY (nid, height, latest)
);
CREATE INDEX IF NOT EXISTS idx_neurons_latest ON neurons (nid, latest);
CREATE INDEX IF NOT EXISTS idx_neurons_be ON neurons (be);
CREATE INDEX IF NOT EXISTS idx_neurons_sponsored_by ON neurons (sponsored_by);

-- Relons: the links between neurons that transactions make (one row per transaction id).
CREATE TABLE IF NOT EXISTS relons (
  transaction_id BIGINT NOT NULL,
  from_nid BIGINT NOT NULL,
  type TINYINT NOT NULL,
  reln BIGINT NOT NULL,
  to_type TINYINT NOT NULL,
  to_a BIGINT NULL,
  to_s TEXT NULL,
  height INT NOT NULL,
  firstseen_tis TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
  annies BIGINT NULL,
  sys_ref_txid BIGINT NULL,
  hg_dependency_txid BIGINT NULL,
  relon_sponsor BIGINT NULL,
  rorigin TINYINT NOT NULL DEFAULT 0,
  CONSTRAINT pk_relons PRIMARY KEY (transaction_id)
);
CREATE INDEX IF NOT EXISTS idx_relons_from ON relons (from_nid, reln);
CREATE INDEX IF NOT EXISTS idx_relons_to_a ON relons (to_a);
CREATE INDEX IF NOT EXISTS idx_relons_height ON relons (height);
CREATE INDEX IF NOT EXISTS idx_relons_sys_ref ON relons (sys_ref_txid);

-- Payment relons, kept apart from the other relons.
CREATE TABLE IF NOT EXISTS relons_payment (
  transaction_id BIGINT NOT NULL,
  from_nid BIGINT NOT NULL,
  type TINYINT NOT NULL,
  reln BIGINT NOT NULL,
  to_type TINYINT NOT NULL,
  to_a BIGINT NULL,
  to_s TEXT NULL,
  height INT NOT NULL,
  firstseen_tis TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
  annies BIGINT NULL,
  sys_ref_txid BIGINT NULL,
  hg_dependency_txid BIGINT NULL,
  relon_sponsor BIGINT NULL,
  rorigin TINYINT NOT NULL DEFAULT 0,
  CONSTRAINT pk_relons_payment PRIMARY KEY (transaction_id)
);
CREATE INDEX IF NOT EXISTS idx_relons_payment_from ON relons_payment (from_nid, height);
CREATE INDEX IF NOT EXISTS idx_relons_payment_to_a ON relons_payment (to_a, height);

-- Relons known to this annode only (never broadcast).
CREATE TABLE IF NOT EXISTS relons_this_annode_only (
  transaction_id BIGINT NOT NULL,
  ntype TINYINT NULL,
  be BIGINT NOT NULL DEFAULT 0,
  from_nid BIGINT NOT NULL DEFAULT 0,
  type TINYINT NOT NULL DEFAULT 0,
  reln BIGINT NOT NULL DEFAULT 0,
  to_type TINYINT NOT NULL DEFAULT 0,
  to_a BIGINT NULL,
  to_s VARCHAR(255) NULL,
  height INT NULL DEFAULT 0,
  firstseen_tis TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
  annies BIGINT NULL,
  sys_ref_txid BIGINT NULL,
  CONSTRAINT pk_relons_this_annode_only PRIMARY KEY (transaction_id)
);

-- Collab relons: a relon with the collaborator that issued it, the kind of collab and its votes.
CREATE TABLE IF NOT EXISTS collab3 (
  transaction_id BIGINT NOT NULL,
  from_nid BIGINT NOT NULL,
  type TINYINT NOT NULL,
  reln BIGINT NOT NULL,
  to_type TINYINT NOT NULL,
  to_a BIGINT NULL,
  to_s VARCHAR(1000) NULL,
  collaborator BIGINT NOT NULL,
  host_nid BIGINT NOT NULL,
  be BIGINT NULL,
  eval VARCHAR(64) NULL,
  relon_operation TINYINT NOT NULL DEFAULT 0,
  collab_type TINYINT NOT NULL,
  height INT NOT NULL DEFAULT -1,
  votes_true INT NOT NULL DEFAULT 0,
  votes_false INT NOT NULL DEFAULT 0,
  votes_dupe INT NOT NULL DEFAULT 0,
  CONSTRAINT pk_collab3 PRIMARY KEY (transaction_id)
);
CREATE INDEX IF NOT EXISTS idx_collab3_from ON collab3 (from_nid);

-- Unique strings (names, labels) and the neurons that carry them.
CREATE TABLE IF NOT EXISTS anbl (
  anbl_id BIGINT NOT NULL AUTO_INCREMENT,
  anblstr VARCHAR(63) NOT NULL,
  CONSTRAINT pk_anbl PRIMARY KEY (anbl_id),
  CONSTRAINT uk_anbl_anblstr UNIQUE (anblstr)
);

CREATE TABLE IF NOT EXISTS anbls (
  nid BIGINT NOT NULL,
  anbl_id BIGINT NOT NULL,
  anblstr VARCHAR(63) NOT NULL,
  annum INT NULL,
  type TINYINT NOT NULL DEFAULT 0,
  CONSTRAINT pk_anbls PRIMARY KEY (nid, anbl_id)
);
CREATE INDEX IF NOT EXISTS idx_anbls_anbl_id ON anbls (anbl_id);
CREATE INDEX IF NOT EXISTS idx_anbls_annum ON anbls (annum);

-- Identity counters, one row per version (latest marks the current one).
CREATE TABLE IF NOT EXISTS anneid (
  nid BIGINT NOT NULL,
  height INT NOT NULL,
  latest BOOLEAN NOT NULL DEFAULT TRUE,
  andy_actions INT NOT NULL DEFAULT 0,
  relons_sponsored INT NOT NULL DEFAULT 0,
  hanais INT NOT NULL DEFAULT 0,
  sponsored_neurons INT NOT NULL DEFAULT 0,
  got_annexed INT NOT NULL DEFAULT 0,
  did_annex INT NOT NULL DEFAULT 0,
  blocks_mined INT NOT NULL DEFAULT 0,
  share_mines INT NOT NULL DEFAULT 0,
  boostybacks_won BIGINT NOT NULL DEFAULT 0,
  awv_rep INT NOT NULL DEFAULT 0,
  awv_rep_neg INT NOT NULL DEFAULT 0,
  awv_role VARCHAR(64) NULL,
  CONSTRAINT pk_anneid PRIMARY KEY (nid, height, latest)
);
CREATE INDEX IF NOT EXISTS idx_anneid_latest ON anneid (nid, latest);

-- Users logged in on this annode through the AAUTH handshake.
CREATE TABLE IF NOT EXISTS anne_auth (
  nid BIGINT NOT NULL,
  encrypted_proof VARCHAR(512) NOT NULL DEFAULT '',
  proof_nonce VARCHAR(128) NOT NULL DEFAULT '',
  encrypted_sk VARCHAR(512) NOT NULL,
  nonce VARCHAR(128) NOT NULL,
  shared_key VARCHAR(128) NOT NULL,
  logins INT NOT NULL DEFAULT 1,
  next_proof_id INT NOT NULL DEFAULT 1,
  firstseen_tis TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
  CONSTRAINT pk_anne_auth PRIMARY KEY (nid)
);

-- Notifications for users: to_nid (null for everyone) is told about an asset by a transaction.
CREATE TABLE IF NOT EXISTS lnots (
  id BIGINT NOT NULL AUTO_INCREMENT,
  transaction_id BIGINT NOT NULL,
  asset_nid BIGINT NULL,
  reln BIGINT NULL,
  to_nid BIGINT NULL,
  from_nid BIGINT NULL,
  msg VARCHAR(1024) NULL,
  firstseen_tis TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
  CONSTRAINT pk_lnots PRIMARY KEY (id)
);
CREATE INDEX IF NOT EXISTS idx_lnots_txid ON lnots (transaction_id);
CREATE INDEX IF NOT EXISTS idx_lnots_to ON lnots (to_nid);

-- APLEX: how often each relon pattern holds once its relon is final (0 in to_a for text targets).
CREATE TABLE IF NOT EXISTS aplex (
  type TINYINT NOT NULL,
  reln BIGINT NOT NULL,
  to_type TINYINT NOT NULL,
  to_a BIGINT NOT NULL DEFAULT 0,
  cnt INT NOT NULL DEFAULT 0,
  CONSTRAINT pk_aplex PRIMARY KEY (type, reln, to_type, to_a)
);

-- Triggers by block height: a streampay distribution (nid) that runs when the chain reaches
-- trigger_height, keyed by the transaction that set it. One row per trigger and height (latest
-- marks the current one, trigger_height NULL once removed), so a pop-off can drop the rows above a
-- height.
CREATE TABLE IF NOT EXISTS height_triggers (
  transaction_id BIGINT NOT NULL,
  height INT NOT NULL,
  latest BOOLEAN NOT NULL DEFAULT TRUE,
  nid BIGINT NOT NULL,
  trigger_height INT NULL,
  CONSTRAINT pk_height_triggers PRIMARY KEY (transaction_id, height)
);
CREATE INDEX IF NOT EXISTS idx_height_triggers_due ON height_triggers (trigger_height, latest);
CREATE INDEX IF NOT EXISTS idx_height_triggers_nid ON height_triggers (nid, latest);

-- narr: each relon with the current version of the neuron it comes from.
CREATE OR REPLACE VIEW narr AS
SELECT r.transaction_id, r.from_nid, r.type, r.reln, r.to_type, r.to_a, r.to_s, r.height,
       r.firstseen_tis, r.annies, r.sys_ref_txid, r.hg_dependency_txid, r.relon_sponsor, r.rorigin,
       n.nid, n.text, n.be, n.owned_by, n.sponsored_by, n.ntype, n.origin, n.freeze, n.anbl_id
FROM relons r
LEFT JOIN neurons n ON n.nid = r.from_nid AND n.latest = TRUE;

-- naplex: the current version of each neuron with the string of its anbl.
CREATE OR REPLACE VIEW naplex AS
SELECT n.nid, n.height, n.transaction_id, n.text, n.be, n.owned_by, n.sponsored_by, n.ntype,
       n.origin, n.freeze, n.confirmed, n.boosties, n.anbl_id, n.price_lvl, n.prev_annex_price,
       n.firstseen_tis, a.anblstr
FROM neurons n
LEFT JOIN anbl a ON a.anbl_id = n.anbl_id
WHERE n.latest = TRUE;

-- beline: the current version of each neuron with its class (be) and the twelve classes above it.
CREATE OR REPLACE VIEW beline AS
SELECT n.nid, n.text, n.owned_by, n.be,
       p1.be AS bem1, p2.be AS bem2, p3.be AS bem3, p4.be AS bem4, p5.be AS bem5, p6.be AS bem6,
       p7.be AS bem7, p8.be AS bem8, p9.be AS bem9, p10.be AS bem10, p11.be AS bem11, p12.be AS bem12
FROM neurons n
LEFT JOIN neurons p1 ON p1.nid = n.be AND p1.latest = TRUE
LEFT JOIN neurons p2 ON p2.nid = p1.be AND p2.latest = TRUE
LEFT JOIN neurons p3 ON p3.nid = p2.be AND p3.latest = TRUE
LEFT JOIN neurons p4 ON p4.nid = p3.be AND p4.latest = TRUE
LEFT JOIN neurons p5 ON p5.nid = p4.be AND p5.latest = TRUE
LEFT JOIN neurons p6 ON p6.nid = p5.be AND p6.latest = TRUE
LEFT JOIN neurons p7 ON p7.nid = p6.be AND p7.latest = TRUE
LEFT JOIN neurons p8 ON p8.nid = p7.be AND p8.latest = TRUE
LEFT JOIN neurons p9 ON p9.nid = p8.be AND p9.latest = TRUE
LEFT JOIN neurons p10 ON p10.nid = p9.be AND p10.latest = TRUE
LEFT JOIN neurons p11 ON p11.nid = p10.be AND p11.latest = TRUE
LEFT JOIN neurons p12 ON p12.nid = p11.be AND p12.latest = TRUE
WHERE n.latest = TRUE;
