/*
 * Camera viewfinder canvas that adds zoom and flash handling to CameraCanvas once the player has
 * started. onStarted looks up the player's zoom and flash controls and leaves either field null
 * when the control is absent or unusable. paint, pointerPressed, keyPressed and keyRepeated all
 * test those fields, so a missing control hides its icon and ignores its input. flashModeIndex is
 * shared by onStarted, cycleFlashMode and paint, and picks the flash icon that is drawn.
 * commandAction recognises the Help command added in configure by its priority of 2.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.amms.control.camera.FlashControl;
import javax.microedition.amms.control.camera.ZoomControl;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class CameraScreen extends CameraCanvas {

    private ZoomControl zoomControl;
    private FlashControl flashControl;
    /**
     * Cached result of hasPointerEvents; paint uses it to choose between the touch icon bar and
     * the text-only layout.
     */
    private boolean pointerEvents;
    /**
     * Column of the flash icon in the second row of helpIcon's 16-pixel grid. cycleFlashMode keeps
     * it at 0 or 1, while onStarted can also set it to 2.
     */
    private int flashModeIndex = 0;
    /**
     * Sprite sheet of 16x16 icons that drawRegion cuts from; it stays null when the resource can't
     * be read.
     */
    private Image helpIcon;

    /** FlashControl's supported modes indexes */
    private static final int FlashNone_IDX, FlashAuto_IDX;
    static {
        // Assigns consecutive indexes, so FlashNone_IDX is 0 and FlashAuto_IDX is 1, matching the
        // positions in flashModes.
        int i = 0;
        FlashNone_IDX = i++;
        FlashAuto_IDX = i++;
    }
    /**
     * Mode values passed to FlashControl.setMode, indexed by flashModeIndex.
     */
    private static final int[] flashModes = {
        1,
        3
    };

    public final void configure(Navigator navigator,   MIDlet midlet) {
        super.configure(navigator,   midlet);
        pointerEvents = hasPointerEvents();
        try {
            helpIcon = Image.createImage("/c.png");
        } catch (IOException e) {
            helpIcon = null;
        }
        // commandAction tells this command apart only by its priority of 2, not by its label or
        // type.
        addCommand(
                new Command("Help", Command.ITEM, 2)
        );
    }

    protected final void onStarted() {
        // Each control is looked up in its own try block, so a failure on the zoom lookup doesn't
        // stop the flash lookup.
        try {
            zoomControl = (ZoomControl) player.getControl(
                    "javax.microedition.amms.control.camera.ZoomControl"
            );
        } catch (Throwable e) {
            zoomControl = null;
        }
        try {
            // getControl returns null for an unsupported control, so getSupportedModes below then
            // throws and the catch leaves flashControl null.
            flashControl = (FlashControl) player.getControl(
                    "javax.microedition.amms.control.camera.FlashControl"
            );

            int[]  modes;
            if ((modes = flashControl.getSupportedModes()).length == 1 && modes[0] == 1) {
                // disable flashControl if mode 1 is the only supported mode
                flashControl = null;
                return;
            }

            // Maps the current mode to an icon index: mode 1 gives 0, modes 2 and 3 give 2, and
            // any other mode gives 1.
            switch (flashControl.getMode()) {
                case 1:
                    flashModeIndex = 0;
                    break;

                case 2:
                case 3:
                    flashModeIndex = 2;
                    break;

                default:
                    flashModeIndex = 1;
            }
        } catch (Throwable e) {
            flashControl = null;
        }
    }

    protected void paint(Graphics g) {

        g.setColor(0xFFFFFF);

        g.fillRect( 0,  0, getWidth(), getHeight());



        g.setColor(0x000000);

        // Blackens everything except a bottom strip of font height plus 4 pixels, which stays
        // white and holds the icons or text.
        g.fillRect( 0, 0, getWidth(), getHeight() - font.getHeight() - 4);

        // The icon bar is drawn only on touch devices with at least one control, because its icons
        // line up with the tap bands pointerPressed reacts to.
        if (pointerEvents && (zoomControl != null || flashControl != null)) {

            // Eighths of the width. On a 240-pixel screen part_0_25 is 30, part_3_4 is 90,
            // part_1_2 is 120, part_5_6 is 150 and part_7_8 is 210; these are the icon centres.
            int part_0_25 = getWidth() >> 3;
            int part_1_2  = getWidth() >> 1;
            int part_3_4  = 3 * part_0_25;
            int part_5_6  = 5 * part_0_25;
            int part_7_8  = 7 * part_0_25;
            // Vertical centre of the bottom strip: the height minus half of (font height + 4).
            int y = getHeight() - (font.getHeight() >> 1) - 2;

            // Icon at sheet column 32, placed in the leftmost quarter, where a tap takes the
            // photo.
            g.drawRegion(helpIcon, 16 << 1,   0, 16, 16, 0, part_0_25, y, Graphics.HCENTER | Graphics.VCENTER);
            // Zoom
            if (zoomControl != null) {
                g.drawRegion(helpIcon,  0,   0, 16, 16, 0, part_3_4, y, Graphics.HCENTER | Graphics.VCENTER);
                g.drawRegion(helpIcon, 16,   0, 16, 16, 0, part_5_6, y, Graphics.HCENTER | Graphics.VCENTER);
                int strX = part_1_2;
                // Without a flash icon, the zoom label moves to the right edge, 20 pixels in.
                if (flashControl == null) {
                    strX =  getWidth() - 4 - 16;
                }
                // Zoom values are scaled by 100, so the product is divided by 10000: optical 200
                // and digital 150 show as x3.0.
                float zoom = zoomControl.getOpticalZoom() *
                        zoomControl.getDigitalZoom() / 10000f;
                g.drawString("x" + Float.toString(zoom), strX, getHeight(), Graphics.BOTTOM | Graphics.RIGHT);
            }
            // Flash
            if (flashControl != null) {
                g.drawRegion(helpIcon, flashModeIndex << 4, 16, 16, 16, 0, part_7_8, y, Graphics.HCENTER | Graphics.VCENTER);
            }
        } else {
            // Without the icon bar, the strip shows a text hint on the left and the zoom and flash
            // status on the right.
            g.drawString("Click to shot", 2, getHeight(), Graphics.BOTTOM | Graphics.LEFT);

            if (zoomControl != null) {
                float zoom = zoomControl.getOpticalZoom() *
                        zoomControl.getDigitalZoom() / 10000f;

                g.drawString("x" + Float.toString(zoom), getWidth() - 4 - 16, getHeight(), Graphics.BOTTOM | Graphics.RIGHT);

            }

            if (flashControl != null) {

                g.drawRegion(helpIcon, flashModeIndex << 4, 16, 16, 16, 0, getWidth() - 2, getHeight() - 2, Graphics.BOTTOM | Graphics.RIGHT);
            }
        }
    }

    protected void pointerPressed(int x,   int y) {
        // cursor icon region width
        int zoomIconWidth = getWidth() >> 2;
        int centerX = getWidth() >> 1;
        // Tap bands for a 240-pixel width: x >= 180 cycles the flash, 120 to 179 zooms in, 60 to
        // 119 zooms out and 0 to 59 takes the photo. A band whose control is missing falls through
        // to the next test, so without flash, x >= 180 zooms in.
        int zoonOutCriticalX = centerX;
        int zoonInCriticalX = centerX;
        boolean doZoon = false;
        boolean doFlash = false;
        boolean doShot  = false;

        doFlash = flashControl != null;
        doZoon  = zoomControl  != null ;

        if (doFlash || doZoon) {
            // Whenever any control exists, taps above the strip are ignored and nothing is
            // repainted. With no controls, a tap anywhere takes the photo.
            if (y < getHeight() - font.getHeight() - 4) {
                return;
            }
            if (x >= getWidth() - zoomIconWidth && doFlash) {
                cycleFlashMode();
            } else if (x >= zoonInCriticalX && doZoon) {
                zoomIn();
            } else if (x <= zoonOutCriticalX && x >= zoomIconWidth && doZoon) {
                zoomOut();
            } else doShot = true;
        } else {
            doShot = true;
        }

        if (doShot) {
            takePhoto();
        }

        // Repaints after every handled tap so the zoom label and flash icon show the new state.
        repaint();
    }

    /**
     * Only Up and Down are repeated, so holding them keeps stepping the zoom; Right is not
     * repeated.
     */
    protected void keyRepeated(int keyCode) {
        if (zoomControl == null) {
            return;
        }
        switch(getGameAction(keyCode)) {
            case Canvas.UP:
            case Canvas.DOWN:
                keyPressed(keyCode);
                break;
        }
    }

    protected void keyPressed(int keyCode) {
        switch(getGameAction(keyCode)) {
            case Canvas.RIGHT:
                if (flashControl != null) {
                    cycleFlashMode();
                    repaint();
                }
                break;
            // Up zooms out and Down zooms in; any other game action does nothing in this method.
            case Canvas.UP:
                if (zoomControl != null) {
                    zoomOut();
                    repaint();
                    return;
                }
                break;
            case Canvas.DOWN:
                if (zoomControl != null) {
                    zoomIn();
                    repaint();
                    return;
                }
                break;
        }
    }

    private void zoomIn() {
        int test;
        // Optical zoom is stepped only when its maximum differs from 100 (x1); otherwise the
        // digital branch is tried.
        if ((test = zoomControl.getMaxOpticalZoom()) != 100
                && zoomControl.getOpticalZoomLevels() != zoomControl.getOpticalZoom()) {
            // Optical zoom is stepped before digital when zooming in. -1001 asks the
            // control for the next (higher) level and -1002 for the previous one.
            zoomControl.setOpticalZoom(-1001);
        } else if ((test = zoomControl.getMaxDigitalZoom()) != 100
                && zoomControl.getDigitalZoomLevels() != zoomControl.getDigitalZoom()) {
            zoomControl.setDigitalZoom(-1001);
        }
    }

    private void zoomOut() {
        int test;
        // Zooming out goes in the reverse order: digital first, then optical. A value of 100 stands
        // for x1, as in paint.
        if ((test = zoomControl.getMaxDigitalZoom())     != 100
                && zoomControl.getDigitalZoom() != 100) {
            zoomControl.setDigitalZoom(-1002);
        } else if ((test = zoomControl.getMaxOpticalZoom()) != 100
                && zoomControl.getOpticalZoom() != 100) {
            zoomControl.setOpticalZoom(-1002);
        }
    }

    private void cycleFlashMode() {
        // Advances and wraps past FlashAuto_IDX, so the index runs 0, 1, 0; a starting value of 2
        // from onStarted also wraps to 0.
        flashModeIndex++;
        if (flashModeIndex > FlashAuto_IDX) {
            flashModeIndex = FlashNone_IDX;
        }
        try {
            if (flashControl != null) {
                flashControl.setMode( flashModes[flashModeIndex]);
            }
        } catch (Exception e) {
            // If the mode is rejected, the index falls back to 0 and an alert explains why;
            // closing the alert returns to this canvas.
            flashModeIndex = FlashNone_IDX;
            Alert alert = new Alert("Help",
                    "Flash mode change is not supported by phone",
                    null,
                    AlertType.INFO);
            alert.addCommand(new Command("Close", Command.EXIT, 0));
            Display.getDisplay(midlet).setCurrent(alert, this);
        }
    }

    public void commandAction(Command c,   Displayable d) {
        // Only a command of priority 2 on this screen opens the help; every other command goes to
        // the superclass.
        if (d == this && c.getPriority() == 2) {
            Alert alert = new Alert("Help",
                    "Up/Down for Zoom\nRight for toggle flash (off/on/auto)\nClick to take picture",
                    null,
                    AlertType.INFO);
            alert.addCommand(new Command("Close", Command.EXIT, 0));
            Display.getDisplay(midlet).setCurrent(alert, this);
        } else {
            super.commandAction(c,   d);
        }
    }
}
