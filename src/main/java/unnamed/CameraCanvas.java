package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;
import javax.microedition.midlet.MIDlet;

/**
 * Native camera screen: shows the camera's viewfinder, takes a snapshot on fire (SnapshotLoader) and
 * shows it in an ImagePreviewCanvas. The listener gets 1093638/100005 with the JPEG bytes in obj2 when
 * the picture is accepted, or 100006 when the camera is left without one.
 */
public abstract class CameraCanvas extends Canvas implements CommandListener {

    protected MIDlet midlet;
    protected Navigator listener;
    protected Player player;
    protected VideoControl videoControl;
    protected Font font;
    /** The last snapshot, as taken and as decoded. */
    byte[] photoData;
    Image preview;
    /** True while no snapshot is being taken. */
    boolean idle = true;
    private Displayable previous;
    private Command backCommand;

    /** The camera screen the phone supports, set up for this listener. */
    public static CameraCanvas createCamera(Navigator listener, MIDlet midlet) {
        // Always a CameraScreen, set up with this listener and MIDlet.
        CameraCanvas camera = new CameraScreen();
        camera.configure(listener, midlet);
        return camera;
    }

    public void configure(Navigator navigator, MIDlet midlet) {
        this.listener = navigator;
        this.midlet = midlet;
        // The screen shown now is kept so a failed start can return to it.
        this.previous = Display.getDisplay(midlet).getCurrent();
        this.font = Font.getDefaultFont();
        this.backCommand = new Command("Back", Command.BACK, 1);
        addCommand(this.backCommand);
        setCommandListener(this);
    }

    /**
     * Starts the viewfinder. Without a camera the display goes back to what was shown before and the
     * failure goes to the caller.
     */
    public void initialize() throws IOException, MediaException {
        try {
            player = Manager.createPlayer("capture://video");
            player.realize();
            videoControl = (VideoControl) player.getControl("VideoControl");
            if (videoControl == null) {
                throw new MediaException("no video control");
            }
            videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);
            videoControl.setDisplayLocation(0, 0);
            // Leaves room under the viewfinder for one line of text plus 4 px.
            videoControl.setDisplaySize(getWidth(), getHeight() - font.getHeight() - 4);
            videoControl.setVisible(true);
            player.start();
            idle = true;
            onStarted();
        } catch (IOException e) {
            giveUp();
            throw e;
        } catch (MediaException e) {
            giveUp();
            throw e;
        } catch (RuntimeException e) {
            giveUp();
            throw e;
        }
    }

    /** Called once the viewfinder runs; subclasses look up the player's controls here. */
    protected void onStarted() {
    }

    protected void takePhoto() {
        // While a snapshot is running, another press of fire is ignored.
        if (!idle || videoControl == null) {
            return;
        }
        idle = false;
        // The snapshot runs on its own thread so the event thread is not blocked.
        new Thread(new SnapshotLoader(this), "camera").start();
    }

    protected void keyReleased(int keyCode) {
        if (getGameAction(keyCode) == Canvas.FIRE) {
            takePhoto();
        }
    }

    void stopPlayer() throws MediaException {
        if (player != null) {
            player.stop();
        }
    }

    private void close() {
        if (player != null) {
            player.close();
            // Cleared so close and stopPlayer do nothing after the player is gone.
            player = null;
        }
        videoControl = null;
    }

    private void giveUp() {
        close();
        if (previous != null) {
            Display.getDisplay(midlet).setCurrent(previous);
        }
    }

    /**
     * Back leaves the camera; on the preview, OK hands the picture over, Retake returns to the
     * viewfinder and Cancel leaves.
     */
    public void commandAction(Command c, Displayable d) {
        // On the viewfinder only Back acts; every other command is ignored.
        if (d == this) {
            if (c == backCommand) {
                close();
                listener.handleEvent(1093638, 100006, 0, 0, null, null, null);
            }
            return;
        }
        // Any other displayable is the preview, told apart by command type.
        switch (c.getCommandType()) {
        case Command.OK:
            close();
            // The player is closed before the listener gets the image and the JPEG bytes.
            listener.handleEvent(1093638, 100005, 0, 0, preview, photoData, null);
            break;
        case Command.ITEM:
            Display.getDisplay(midlet).setCurrent(this);
            try {
                player.start();
                // The viewfinder runs again, so fire can take a new picture.
                idle = true;
            } catch (Exception e) {
                // A viewfinder that cannot restart counts as leaving without a picture.
                close();
                listener.handleEvent(1093638, 100006, 0, 0, null, null, null);
            }
            break;
        default:
            close();
            listener.handleEvent(1093638, 100006, 0, 0, null, null, null);
            break;
        }
    }
}
