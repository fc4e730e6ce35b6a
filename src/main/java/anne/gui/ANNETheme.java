/*
 * The app's look: FlatLaf (light, installed where no FlatLaf look is set yet) with rounded
 * buttons, fields and bars, and menus in the app's dark colors, set before any window is built.
 * Returns whether the theme could be set.
 */
package anne.gui;

import anne.peer.ANNEColors;

import com.formdev.flatlaf.FlatLaf;
import com.formdev.flatlaf.FlatLightLaf;

import javax.swing.UIManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ANNETheme {
	private static final Logger logger = LoggerFactory.getLogger(ANNETheme.class);

	public static Boolean setup() {
		try {
			if (!(UIManager.getLookAndFeel() instanceof FlatLaf)) {
				FlatLightLaf.setup();
			}
			UIManager.put("Button.arc", 8);
			UIManager.put("Component.arc", 8);
			UIManager.put("ProgressBar.arc", 8);
			UIManager.put("TextComponent.arc", 6);
			UIManager.put("ScrollBar.showButtons", false);
			UIManager.put("ScrollBar.width", 10);
			UIManager.put("MenuBar.background", ANNEColors.COLOR_BLACK);
			UIManager.put("Menu.foreground", ANNEColors.COLOR_WHITESMOKE);
			UIManager.put("PopupMenu.background", ANNEColors.COLOR_MATTE);
			UIManager.put("MenuItem.background", ANNEColors.COLOR_MATTE);
			UIManager.put("MenuItem.foreground", ANNEColors.COLOR_WHITESMOKE);
			UIManager.put("CheckBoxMenuItem.background", ANNEColors.COLOR_MATTE);
			UIManager.put("CheckBoxMenuItem.foreground", ANNEColors.COLOR_WHITESMOKE);
			UIManager.put("ToolBar.background", ANNEColors.COLOR_BLACK);
			FlatLaf.updateUI();
			return true;
		} catch (RuntimeException e) {
			logger.error("ANNE theme not set: {}", e.toString());
			return false;
		}
	}
}
