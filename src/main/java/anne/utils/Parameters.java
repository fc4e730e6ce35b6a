/*
 * Names and readings of API request parameters shared by several handlers.
 */
package anne.utils;

public final class Parameters {

	public static final String ASSET_CLASS_NID_PARAMETER = "asset_class_nid";

	private Parameters() {}

	/** True only for "false" in any case; absent or any other text is not false. */
	public static boolean isFalse(String text) {
		return text != null && "false".equalsIgnoreCase(text.trim());
	}
}
