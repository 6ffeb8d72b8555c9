package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shows a picture scaled down to fit the screen, with OK, Retake and Cancel commands. No command
 * listener is set here.
 */
public final class ImagePreviewCanvas extends Canvas
{

	private Image source;
	private Image preview;

	public ImagePreviewCanvas(Displayable parent, Navigator root, Image source)
	{
		this.source = source;
		// The preview is rebuilt from the unchanged source image each time, so scaling never
		// builds on an already scaled copy.
		this.preview = fitImage(source, getWidth(), getHeight());
		addCommand(new Command("OK", Command.OK, 1));
		addCommand(new Command("Retake", Command.ITEM, 2));
		addCommand(new Command("Cancel", Command.CANCEL, 3));
	}

	protected final void sizeChanged(int w, int h)
	{
		this.preview = fitImage(source, w, h);
	}

	protected final void paint(Graphics canvas)
	{
		if (preview != null)
		{
			canvas.drawImage(preview, getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
		}
	}

	private Image fitImage(Image src, int maxWidth, int maxHeight)
	{
		//Calculate the new size, while keeping the aspect ratio
		int dstWidth = src.getWidth();
		int dstHeight = src.getHeight();
		// Only shrinks the image; smaller images keep their size. Example: 320x240 in 176x208
		// gives 176x132.
		if (dstWidth >= maxWidth || dstHeight >= maxHeight)
		{
			if (dstWidth > maxWidth)
			{
				dstHeight = dstHeight * maxWidth / dstWidth;
				dstWidth = maxWidth;
			}
			if (dstHeight > maxHeight)
			{
				dstWidth = dstWidth * maxHeight / dstHeight;
				dstHeight = maxHeight;
			}
		}
		//Empty image for the horizonally resized image
		Image im = Image.createImage(dstWidth, src.getHeight());
		Graphics g = im.getGraphics();
		//Scale horizontally by copying a one-pixel wide rectangle across the image
		int sw = src.getWidth();
		int sh = src.getHeight();
		// 16.16 fixed-point source step. The half-step start samples pixel centres; shifting the
		// source left by the offset puts that column in the 1-pixel clip.
		int inc = (sw << 16) / dstWidth;
		int doff = inc / 2;
		//Blit the horizonally resized image
		for (int x = 0; x < dstWidth; x++)
		{
			g.setClip(x, 0, 1, sh);
			g.drawImage(src, x - (doff >> 16), 0, Graphics.TOP | Graphics.LEFT);
			doff += inc;
		}
		//Empty image for the final image
		Image res = Image.createImage(dstWidth, dstHeight);
		g = res.getGraphics();
		//Scale vertically by copying a one-pixel high rectangle down the image
		inc = (sh << 16) / dstHeight;
		doff = inc / 2;
		//Blit the final image
		for (int y = 0; y < dstHeight; y++)
		{
			g.setClip(0, y, dstWidth, 1);
			g.drawImage(im, 0, y - (doff >> 16), Graphics.TOP | Graphics.LEFT);
			doff += inc;
		}
		return res;
	}
}
