/*
 * Paints a vertical scroll bar: a grey track, then a thumb tiled from a 20-pixel-high strip of one
 * image and clipped to the thumb. The clip holder is static and shared, so all painting of the
 * thumb is serialized on it.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ScrollBarRenderer {
	private static Image barTile;
	private static ClipRect clip;

	static {
		barTile = AppUtils2.createImage("/sb.png");
		clip = new ClipRect();
	}

	public static void drawBar(
			final Painter painter, int barX, int barY, int barWidth, int barHeight,
			int thumbY, int thumbHeight) {
		painter.setColor(0xAAAAAA);
		painter.fillRect(barX, barY, barWidth, barHeight);
		synchronized (clip) {
			clip.captureClip(painter);
			painter.clipRect(barX, barY + thumbY, barWidth + 1, thumbHeight + 1);
			// One extra tile covers the remainder. For example, a thumb height of 45 gives 3 tiles
			// (60 px), cut to 46 px by the clip.
			final int count = thumbHeight / 20 + 1;
			for (int i = 0; i < count; ++i) {
				// Bars 10 or fewer pixels wide take the strip's left 10 columns, and wider bars
				// take the 20 columns starting at x 10.
				if (barWidth <= 10)
					painter.drawRegion(
							barTile, 0, 0, 10, 20, 0, barX, barY + thumbY + i
									* 20, 20);
				else
					painter.drawRegion(
							barTile, 10, 0, 20, 20, 0, barX, barY + thumbY + i
									* 20, 20);
			}
			painter.restoreClip(clip);
			painter.setColor(0x20000000);
			painter.drawRect(barX, barY + thumbY, barWidth, thumbHeight);
		}
	}
}
