/*
 * A named rule change that holds from its activation block on (see THEFIXER.isFix).
 */
package anne.utils;

public class thefix {

	public final int active_block;
	public final String desc;

	public thefix(int active_block, String desc) {
		this.active_block = active_block;
		this.desc = desc;
	}
}
