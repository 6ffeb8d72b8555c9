/*
 * Stand-in for javax.microedition.amms.control.camera.FlashControl of JSR-234 (AMMS), a phone's camera
 * API that no served package holds. Only the members the client calls.
 */
package javax.microedition.amms.control.camera;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface FlashControl extends Control
{
    int[] getSupportedModes();

    int getMode();

    void setMode(int mode) throws MediaException;
}
