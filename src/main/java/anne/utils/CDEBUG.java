/*
 * Coloured debug output. The printf methods write one line to the console in ANSI colours. The
 * print...Color methods write to a stream pane of the peer console when one is open (the peer
 * stream by default, or the pane given), else to the console. The can... checks tell callers
 * whether a stream is being watched, so they build messages only then. The colours are the
 * 256-colour terminal codes.
 */
package anne.utils;

import anne.AnnePeerStream.StreamJTextPane;
import anne.peer.Peer;

import java.awt.Color;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;

public class CDEBUG {

	public static final int RED = 196;
	public static final int GREEN = 46;
	public static final int YELLOW = 226;
	public static final int BLUE = 39;
	public static final int CYAN = 51;
	public static final int WHITE = 15;
	public static final int ORANGE = 208;
	public static final int PINK = 213;

	private static final int PANE_LIMIT = 200000;

	/** The open debug streams; null until the peer console first opens. */
	public static CDEBUG instance = null;

	public final StreamJTextPane peerstreamJTP = new StreamJTextPane(PANE_LIMIT);
	public final StreamJTextPane signalsStreamJTP = new StreamJTextPane(PANE_LIMIT);
	public final StreamJTextPane torStreamJTP = new StreamJTextPane(PANE_LIMIT);
	public final StreamJTextPane neuroStreamJTP = new StreamJTextPane(PANE_LIMIT);
	public final StreamJTextPane antorStreamJTP = new StreamJTextPane(PANE_LIMIT);
	public final StreamJTextPane minerStreamJTP = new StreamJTextPane(PANE_LIMIT);

	private final StyleContext styles = new StyleContext();
	public final Style redStyle = style(RED);
	public final Style greenStyle = style(GREEN);
	public final Style yellowStyle = style(YELLOW);
	public final Style blueStyle = style(BLUE);
	public final Style cyanStyle = style(CYAN);
	public final Style whiteStyle = style(WHITE);
	public final Style orangeStyle = style(ORANGE);
	public final Style pinkStyle = style(PINK);

	private volatile JFrame peerConsole = null;

	public CDEBUG() {
		instance = this;
	}

	private Style style(int color) {
		Style s = styles.addStyle("c" + color, null);
		StyleConstants.setForeground(s, swingColor(color));
		StyleConstants.setFontFamily(s, "Monospaced");
		return s;
	}

	private static Color swingColor(int color) {
		switch (color) {
			case RED: return new Color(255, 70, 70);
			case GREEN: return new Color(80, 230, 80);
			case YELLOW: return new Color(240, 230, 80);
			case BLUE: return new Color(90, 160, 255);
			case CYAN: return new Color(80, 230, 230);
			case ORANGE: return new Color(255, 160, 40);
			case PINK: return new Color(255, 130, 220);
			default: return Color.WHITE;
		}
	}

	private Style styleOf(int color) {
		switch (color) {
			case RED: return redStyle;
			case GREEN: return greenStyle;
			case YELLOW: return yellowStyle;
			case BLUE: return blueStyle;
			case CYAN: return cyanStyle;
			case ORANGE: return orangeStyle;
			case PINK: return pinkStyle;
			default: return whiteStyle;
		}
	}

	/** Attaches the console window that shows the streams. */
	public void setPC(JFrame console) {
		this.peerConsole = console;
	}

	public void disposePeerConsole() {
		this.peerConsole = null;
	}

	private static boolean watching() {
		CDEBUG c = instance;
		return c != null && c.peerConsole != null;
	}

	public static boolean canSigStream() {
		return watching();
	}

	public static boolean canNeuroStream() {
		return watching();
	}

	public static boolean canAntor() {
		return watching();
	}

	/** True when the Tor stream is watched and the peer has console debugging on. */
	public static boolean canTor(Peer peer) {
		return watching() && peer != null && Boolean.TRUE.equals(peer.isConsoleDebug());
	}

	private static String ansi(int color, String text) {
		return "\u001B[38;5;" + color + "m" + text + "\u001B[0m";
	}

	/** Writes color/text pairs, separated by spaces, as one line. */
	private static void console(Object... pairs) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i + 1 < pairs.length; i += 2) {
			if (i > 0) {
				sb.append(' ');
			}
			sb.append(ansi((Integer) pairs[i], String.valueOf(pairs[i + 1])));
		}
		System.out.println(sb);
	}

	private static void pane(StreamJTextPane pane, Object... pairs) {
		CDEBUG c = instance;
		if (pane == null || c == null || c.peerConsole == null) {
			console(pairs);
			return;
		}
		SwingUtilities.invokeLater(() -> {
			for (int i = 0; i + 1 < pairs.length; i += 2) {
				pane.append((i > 0 ? " " : "") + pairs[i + 1], c.styleOf((Integer) pairs[i]));
			}
			pane.append("\n", c.whiteStyle);
		});
	}

	private static StreamJTextPane peerStream() {
		CDEBUG c = instance;
		return c == null ? null : c.peerstreamJTP;
	}

	public static void printf(int c1, String s1) {
		console(c1, s1);
	}

	public static void printf2(int c1, String s1, int c2, String s2) {
		console(c1, s1, c2, s2);
	}

	public static void printf3(int c1, String s1, int c2, String s2, int c3, String s3) {
		console(c1, s1, c2, s2, c3, s3);
	}

	public static void printf4(int c1, String s1, int c2, String s2, int c3, String s3, int c4, String s4) {
		console(c1, s1, c2, s2, c3, s3, c4, s4);
	}

	/** A title and its message, both in red. */
	public static void printRed(String title, String msg) {
		console(RED, title, RED, msg);
	}

	public static void print2Color(int c1, String s1, int c2, String s2) {
		pane(peerStream(), c1, s1, c2, s2);
	}

	public static void print3Color(int c1, String s1, int c2, String s2, int c3, String s3) {
		pane(peerStream(), c1, s1, c2, s2, c3, s3);
	}

	public static void print4Color(int c1, String s1, int c2, String s2, int c3, String s3, int c4, String s4) {
		pane(peerStream(), c1, s1, c2, s2, c3, s3, c4, s4);
	}

	public static void print5Color(int c1, String s1, int c2, String s2, int c3, String s3, int c4, String s4, int c5, String s5) {
		pane(peerStream(), c1, s1, c2, s2, c3, s3, c4, s4, c5, s5);
	}

	public static void print2ColorWithPane(StreamJTextPane pane, int c1, String s1, int c2, String s2) {
		pane(pane, c1, s1, c2, s2);
	}

	public static void print4ColorWithPane(StreamJTextPane pane, int c1, String s1, int c2, String s2, int c3, String s3, int c4, String s4) {
		pane(pane, c1, s1, c2, s2, c3, s3, c4, s4);
	}

	public static void print5ColorWithPane(StreamJTextPane pane, int c1, String s1, int c2, String s2, int c3, String s3, int c4, String s4, int c5, String s5) {
		pane(pane, c1, s1, c2, s2, c3, s3, c4, s4, c5, s5);
	}
}
