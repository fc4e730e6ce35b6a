/*
 * The answer of a bounty's instant vote audit: rez is null when the payout may go ahead and
 * otherwise the reason it may not; annies is what the bounty pays its winner.
 */
package anne.utils;

public class BountyQuickAudit {

	public String rez = null;
	public long annies = 0L;

	public BountyQuickAudit(String rez, long annies) {
		this.rez = rez;
		this.annies = annies;
	}
}
