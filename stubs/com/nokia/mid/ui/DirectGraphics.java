// Stands in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics {

	private final Graphics g;

	DirectGraphics(Graphics g) {
		this.g = g;
	}

	// Fills the polygon with the ARGB colour, alpha included: an RGB image of its bounding box,
	// the pixels whose centres lie inside (even-odd rule) set to the colour, the rest clear.
	public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
		int x0 = Integer.MAX_VALUE, y0 = Integer.MAX_VALUE, x1 = Integer.MIN_VALUE, y1 = Integer.MIN_VALUE;
		for (int i = 0; i < nPoints; i++) {
			x0 = Math.min(x0, xPoints[xOffset + i]);
			x1 = Math.max(x1, xPoints[xOffset + i]);
			y0 = Math.min(y0, yPoints[yOffset + i]);
			y1 = Math.max(y1, yPoints[yOffset + i]);
		}
		int w = x1 - x0, h = y1 - y0;
		if (w <= 0 || h <= 0) {
			return;
		}
		int[] buf = new int[w * h];
		for (int y = 0; y < h; y++) {
			double cy = y0 + y + 0.5;
			for (int x = 0; x < w; x++) {
				double cx = x0 + x + 0.5;
				boolean inside = false;
				for (int i = 0, j = nPoints - 1; i < nPoints; j = i++) {
					double xi = xPoints[xOffset + i], yi = yPoints[yOffset + i];
					double xj = xPoints[xOffset + j], yj = yPoints[yOffset + j];
					if ((yi > cy) != (yj > cy) && cx < xi + (cy - yi) * (xj - xi) / (yj - yi)) {
						inside = !inside;
					}
				}
				if (inside) {
					buf[y * w + x] = argbColor;
				}
			}
		}
		g.drawImage(Image.createRGBImage(buf, w, h, true), x0, y0, Graphics.TOP | Graphics.LEFT);
	}

}
