/*
 * One user's rights over an asset, as Govenors keeps them: an andy may act on the asset's ordinary
 * relns, a hanai on every reln, reserved ones included.
 */
package anne.utils;

public class Govenor {

	public long asset_nid;
	public long user_nid;
	public boolean isAndy = false;
	public boolean isHanai = false;

	public Govenor(long asset_nid, long user_nid) {
		this.asset_nid = asset_nid;
		this.user_nid = user_nid;
	}

	public boolean hasDelegatableReln(long reln_nid) {
		if (isHanai) {
			return true;
		}
		return isAndy && !SpecialPropHandler.isReservedReln(reln_nid);
	}

	public boolean hasDelegatableReln(Long reln_nid) {
		return reln_nid != null && hasDelegatableReln(reln_nid.longValue());
	}
}
