-- Stand-in for the network's data, for a node on a machine that reaches no network. A node whose
-- database holds no relon boots in corrupt mode and forges nothing; with one relon it boots as a
-- node that holds the network's hypergraph. The two accounts are the README's node keys, A (the
-- example key in conf/node.properties) and B, each with its public key, so that a node can work out
-- the other's onion, and a balance to forge with and to pay fees from.
--
-- Load it with the mariadb client into a database made from src/main/resources/db/schema.sql:
--   mariadb -h 127.0.0.1 -u root DATABASE < stubs/network-data.sql

-- A: anne.nodeAccountId 16532190823221411921
INSERT INTO account (id, height, latest, creation_height, public_key, key_height, balance, unconfirmed_balance)
  VALUES (-1914553250488139695, 0, TRUE, 0, X'09953e7f53b5c9b75927a9a7227fe2eb84f8bb3afd15f469a7b280fc56c9aa08', 0, 10000000000, 10000000000);
-- B: anne.nodeAccountId 18054560197359319104
INSERT INTO account (id, height, latest, creation_height, public_key, key_height, balance, unconfirmed_balance)
  VALUES (-392183876350232512, 0, TRUE, 0, X'065f22a12f65839a29db0375c3d71c672a6a651f03dbc3e932f099e7d79cce13', 0, 10000000000, 10000000000);

INSERT INTO relons (transaction_id, from_nid, type, reln, to_type, to_s, height) VALUES (9000001, 1, 0, 2, 8, '8', 0);
