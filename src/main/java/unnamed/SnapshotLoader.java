/*
 * Captures a 320x240 JPEG at quality 80 from the camera's VideoControl, decodes it into the
 * camera's preview image and marks the camera idle. It then stops the player and shows an
 * ImagePreviewCanvas with the camera as its command listener. A MediaException is only printed,
 * and the current display is left unchanged.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;

final class SnapshotLoader implements Runnable {
	private final CameraCanvas camera;

	SnapshotLoader(final CameraCanvas camera) {
		this.camera = camera;
	}

	@Override
	public final void run() {
		try {
			this.camera.photoData = this.camera.videoControl.getSnapshot("encoding=jpeg&quality=80&width=320&height=240");
			this.camera.preview = Image.createImage(this.camera.photoData, 0, (this.camera.photoData).length);
			this.camera.idle = true;
			// The player is stopped only after the snapshot bytes have been decoded.
			this.camera.stopPlayer();
			final ImagePreviewCanvas previewCanvas = new ImagePreviewCanvas(this.camera, this.camera.listener,
				this.camera.preview);
			previewCanvas.setCommandListener(this.camera);
			Display.getDisplay(this.camera.midlet).setCurrent(previewCanvas);
		} catch (MediaException mediaException) {
			mediaException.printStackTrace();
		}
	}
}
