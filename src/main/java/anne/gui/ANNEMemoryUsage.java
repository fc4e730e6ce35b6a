/*
 * The small RAM bar of the main window's top bar: the JVM's used heap against its maximum, in
 * MB, green, then yellow past 70% and red past 90%. updateMemoryUsage reads it again.
 */
package anne.gui;

import anne.peer.ANNEColors;

import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JProgressBar;

public class ANNEMemoryUsage extends JProgressBar {

	public ANNEMemoryUsage() {
		super(0, 100);
		setStringPainted(true);
		setFont(new Font("Arial", Font.BOLD, 10));
		setBackground(ANNEColors.COLOR_MATTE);
		swingutils.setAllSizes(this, new Dimension(130, 18));
		updateMemoryUsage();
	}

	public void updateMemoryUsage() {
		Runtime rt = Runtime.getRuntime();
		long usedMB = (rt.totalMemory() - rt.freeMemory()) / (1024 * 1024);
		long maxMB = rt.maxMemory() / (1024 * 1024);
		int pct = (int) (100 * usedMB / Math.max(1, maxMB));
		setValue(pct);
		setString("RAM " + usedMB + "/" + maxMB + " MB");
		setForeground(pct > 90 ? ANNEColors.COLOR_RED : pct > 70 ? ANNEColors.COLOR_YELLOW : ANNEColors.COLOR_GREEN);
		setToolTipText(pct + "% of the JVM's max heap in use");
		repaint();
	}
}
