/*
 * A brick point: a neuron ANNE makes in class NID_ANNODE_BRICK_POINT to stop annodes below a
 * minimum version from a block on. Its name is the minimum version ("v1.6.0"), its NID_BLOCKID
 * relon holds the activation block and its NID_DESC relon the message shown; processBrick reads
 * them and hands the point to the network parameters, which enforce it at that block.
 */
package anne.utils;

import anne.db.tables.records.NarrRecord;
import anne.db.tables.records.NeuronsRecord;
import anne.net.NetworkParametersAnneBase;

import brs.Version;

public class BrickPoint {

	public final Long brick_nid;
	public int activationBlock = 0;
	public Version brickMinVersion = null;
	public String brickMinVersionStr = null;
	public String brickMsg = null;

	public BrickPoint(Long brick_nid) {
		this.brick_nid = brick_nid;
	}

	/** Reads the point and hands it on; null when the neuron is no complete brick point. */
	public BrickPoint processBrick() {
		NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();
		NeuronsRecord nr = DBHelper.getNeuron(brick_nid);
		NarrRecord block = DBHelper.getRelonFromWith(brick_nid, Consts2.NID_BLOCKID);
		if (nr == null || nr.getText() == null || block == null || block.getToS() == null) {
			npab.scatLog("brick " + brick_nid + " lacks its version or activation block");
			return null;
		}
		try {
			brickMinVersionStr = nr.getText().trim();
			brickMinVersion = Version.parse(brickMinVersionStr);
			activationBlock = Integer.parseInt(block.getToS().trim());
		} catch (RuntimeException e) {
			npab.scatLog("brick " + brick_nid + " is malformed: " + e.getMessage());
			return null;
		}
		NarrRecord desc = DBHelper.getRelonFromWith(brick_nid, Consts.NID_DESC);
		brickMsg = desc != null && desc.getToS() != null ? desc.getToS()
				: "annodes below " + brickMinVersionStr + " stop at block " + activationBlock;
		npab.setBrickPoint(this);
		return this;
	}

	public void printBrick() {
		NetworkParametersAnneBase.getInstance().scatLog("brick point " + brick_nid + " from block " + activationBlock
				+ " min version " + brickMinVersionStr + ": " + brickMsg);
	}
}
