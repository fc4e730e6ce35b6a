/*
 * Loads the app's images (resources under /images) at a given size, optionally recolored to one
 * color (the icon's shape kept by its transparency), and makes thumbnails of image files.
 */
package anne.gui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImgTools {
	private static final Logger logger = LoggerFactory.getLogger(ImgTools.class);

	private static BufferedImage read(String name) {
		try (InputStream in = ImgTools.class.getResourceAsStream("/images/" + name)) {
			if (in == null) {
				logger.warn("no image /images/{}", name);
				return null;
			}
			return ImageIO.read(in);
		} catch (IOException e) {
			logger.warn("could not read /images/{}: {}", name, e.toString());
			return null;
		}
	}

	private static BufferedImage scale(BufferedImage src, int w, int h, Color tint) {
		BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = out.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g.drawImage(src, 0, 0, w, h, null);
		if (tint != null) {
			g.setComposite(AlphaComposite.SrcIn);
			g.setColor(tint);
			g.fillRect(0, 0, w, h);
		}
		g.dispose();
		return out;
	}

	/** The image at w x h; null when it is missing. */
	public static Image loadScaledImage(String name, int w, int h) {
		BufferedImage src = read(name);
		return src == null ? null : scale(src, w, h, null);
	}

	/** The image as an icon at w x h; an empty icon when it is missing. */
	public static ImageIcon loadScaledImageIcon(String name, int w, int h) {
		return loadScaledImageIcon(name, w, h, null);
	}

	/** The image as an icon at w x h, painted in color where it is not transparent. */
	public static ImageIcon loadScaledImageIcon(String name, int w, int h, Color color) {
		BufferedImage src = read(name);
		if (src == null) {
			return new ImageIcon(new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB));
		}
		return new ImageIcon(scale(src, w, h, color));
	}

	/** Writes a PNG thumbnail of the image, its longer side maxSide pixels (never enlarged). */
	public static void makeThumbFromExisting(File image, Path thumb, int maxSide) throws IOException {
		BufferedImage src = ImageIO.read(image);
		if (src == null) {
			throw new IOException("not an image: " + image);
		}
		double f = Math.min(1.0, (double) maxSide / Math.max(src.getWidth(), src.getHeight()));
		int w = Math.max(1, (int) Math.round(src.getWidth() * f));
		int h = Math.max(1, (int) Math.round(src.getHeight() * f));
		ImageIO.write(scale(src, w, h, null), "png", thumb.toFile());
	}
}
