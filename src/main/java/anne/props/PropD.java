/*
 * The documentation of one setting: its key, what it does, its value type and the Prop that
 * holds its default. Props keeps one for every setting, grouped by PropCat.
 */
package anne.props;

import brs.props.Prop;

public class PropD<T> {
	public final String key;
	public final String desc;
	public final Class<T> typeClass;
	public final Prop<T> prop;

	public PropD(Prop<T> prop, Class<T> typeClass, String desc) {
		this.key = prop.getName();
		this.desc = desc;
		this.typeClass = typeClass;
		this.prop = prop;
	}
}
