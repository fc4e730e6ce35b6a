/*
 * Draws a square, opaque, centered badge label in bold 10-point Arial, with factory methods that
 * pair a background and text color from ANNEColors. Its preferred size is the edge plus the
 * padding on both sides. Painting fills a rectangle inside the padding before the label draws its
 * text.
 */
package anne.gui;

import anne.peer.ANNEColors;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class BadgeLabelRect extends JLabel {
    private final int border;
    private final int edge;
    /**
     * Yellow badge with black text; edge is the inner size and border is the padding on each side.
     */
    public static BadgeLabelRect doYellow(String text, int edge, int border){
        return new BadgeLabelRect(text, ANNEColors.COLOR_YELLOW, ANNEColors.COLOR_BLACK, edge, border);
    }
    public static BadgeLabelRect doRed(String text, int edge, int border){
        return new BadgeLabelRect(text, ANNEColors.COLOR_RED, ANNEColors.COLOR_WHITESMOKE, edge, border);
    }
    public static BadgeLabelRect doBlue(String text, int edge, int border){
        return new BadgeLabelRect(text, ANNEColors.COLOR_BLUE, ANNEColors.COLOR_WHITESMOKE, edge, border);
    }
    public static BadgeLabelRect doWhite(String text, int edge, int border){
        return new BadgeLabelRect(text, ANNEColors.COLOR_WHITESMOKE, ANNEColors.COLOR_BLACK, edge, border);
    }
    public static BadgeLabelRect doGreen(String text, int edge, int border){
        return new BadgeLabelRect(text, ANNEColors.COLOR_GREEN, ANNEColors.COLOR_WHITESMOKE, edge, border);
    }
    /**
     * borderX becomes an empty border on all four sides, so the text centers within the padding.
     */
    public BadgeLabelRect(String text, Color bg, Color fg, int edgeX, int borderX) {
        super(text);
        this.border = borderX;
        this.edge = edgeX;
        setOpaque(true);
        setBackground(bg);
        setForeground(fg);
        setHorizontalAlignment(SwingConstants.CENTER); // center the text
        setBorder(BorderFactory.createEmptyBorder(border, border, border, border)); // padding

        setFont(new Font("Arial", Font.BOLD, 10));
        setText(text);
    }

    /**
     * Uses a fixed 5 px padding and a 30 px edge, which gives a preferred size of 40 by 40.
     */
    public BadgeLabelRect(int num, Color bg, Color fg) {
        super(num + "");
        this.border = 5;
        this.edge = 30;
        setOpaque(true);
        setBackground(bg);
        setForeground(fg);
        setHorizontalAlignment(SwingConstants.CENTER); // center the text
        setBorder(BorderFactory.createEmptyBorder(border, border, border, border)); // padding

        setFont(new Font("Arial", Font.BOLD, 10));
        setText(num + "");
    }

    @Override
    public Dimension getPreferredSize() {
        // Example: an edge of 30 and a border of 5 give 40 on each side.
        int e = edge + border * 2;
        return new Dimension(e,e);
    }

    /**
     * Fills the background color inside the padding, across the full inner width, then lets JLabel
     * draw the text over it.
     */
    @Override
    protected void paintComponent(Graphics g) {
        // Draw a plain rectangle
        g.setColor(getBackground());

        // Fill inside the padding, at most 12 px high
        int width = getWidth() - border * 2;
        // Example: border 5 on a 40 px tall badge leaves 30 px, so the fill is 12 px high.
        int height = Math.min(12, getHeight() - border * 2);

        // Paint the fill
        g.fillRect(border, border, width, height);
        setBorder(BorderFactory.createEmptyBorder(border, border, border, border));

        // Now paint the text on top
        super.paintComponent(g);
    }
}
