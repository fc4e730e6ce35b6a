/*
 * Fades a window in (shown, then opaque) or out (transparent, then hidden) over a quarter of a
 * second, then runs the optional callback on the event thread. Where the screen or the window
 * cannot be translucent (a decorated frame or dialog, a display without translucency), the window is shown
 * or hidden at once and the callback runs right away.
 */
package anne.gui;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GraphicsDevice;
import java.awt.Window;

import javax.swing.Timer;

public class annimation {
	private static final int STEPS = 10;
	private static final int STEP_MS = 25;

	private static boolean canFade(Window w) {
		if (w instanceof Frame && !((Frame) w).isUndecorated() || w instanceof Dialog && !((Dialog) w).isUndecorated()) { return false; }
		return w.getGraphicsConfiguration() != null && w.getGraphicsConfiguration().getDevice()
				.isWindowTranslucencySupported(GraphicsDevice.WindowTranslucency.TRANSLUCENT);
	}

	public static void fadeIn(Window w) {
		fadeIn(w, null);
	}

	public static void fadeIn(Window w, Runnable done) {
		if (w == null) { return; }
		if (!canFade(w)) {
			w.setVisible(true);
			if (done != null) { done.run(); }
			return;
		}
		w.setOpacity(0f);
		w.setVisible(true);
		fade(w, 0f, 1f, done);
	}

	public static void fadeOut(Window w) {
		fadeOut(w, null);
	}

	public static void fadeOut(Window w, Runnable done) {
		if (w == null) { return; }
		if (!canFade(w)) {
			w.setVisible(false);
			if (done != null) { done.run(); }
			return;
		}
		fade(w, 1f, 0f, () -> {
			w.setVisible(false);
			w.setOpacity(1f);
			if (done != null) { done.run(); }
		});
	}

	private static void fade(Window w, float from, float to, Runnable done) {
		final int[] step = {0};
		Timer timer = new Timer(STEP_MS, null);
		timer.addActionListener(e -> {
			step[0]++;
			w.setOpacity(from + (to - from) * step[0] / STEPS);
			if (step[0] >= STEPS) {
				timer.stop();
				if (done != null) { done.run(); }
			}
		});
		timer.start();
	}
}
