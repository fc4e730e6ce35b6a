/*
 * Holds a property category's name and description; equality and hashing use only the name, so two
 * categories with the same name are one key in sets and maps.
 */
package anne.props;

import java.util.Objects;

// ===== PROPERTY CATEGORY CLASS =====
public class PropCat {
	public String catname;
	public String catdesc;
	public PropCat(String catname, String catdesc) {
		this.catname = catname;
		this.catdesc = catdesc;
	}
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof PropCat)) return false;
		PropCat other = (PropCat) o;
		return Objects.equals(catname, other.catname);
	}
	@Override
	public int hashCode() {
		return Objects.hash(catname);
	}
}
