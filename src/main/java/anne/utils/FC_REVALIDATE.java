/*
 * One maker transaction that a Fromception replays because the neuron or the account it made is
 * missing. It says which parts to redo (the neuron rows, the account), whether the maker relon is
 * already stored, and at which height the replayed rows belong. The maker's validation marks it
 * revalidated so that it runs only once.
 */
package anne.utils;

public class FC_REVALIDATE {

	public final Long txid;
	private final int height;

	public Boolean bREDONEURON;
	public Boolean bREDOACCT;
	public Boolean bMAKER_RELON_EXISTS;

	private Boolean bREVALIDATED = false;

	public FC_REVALIDATE(Long txid, int height, boolean bREDONEURON, boolean bREDOACCT, boolean bMAKER_RELON_EXISTS) {
		this.txid = txid;
		this.height = height;
		this.bREDONEURON = bREDONEURON;
		this.bREDOACCT = bREDOACCT;
		this.bMAKER_RELON_EXISTS = bMAKER_RELON_EXISTS;
	}

	public int getHeight() {
		return height;
	}

	public Boolean redoNeuron() {
		return bREDONEURON;
	}

	public Boolean redoAcct() {
		return bREDOACCT;
	}

	public Boolean isRevalidated() {
		return bREVALIDATED;
	}

	public void setRevalidated() {
		bREVALIDATED = true;
	}

}
