/*
 * Stand-in for javax.microedition.media.control.VideoControl of MMAPI (JSR-135), which the MIDP jar of
 * MicroEmulator lacks. Only the members the client calls; the camera player of the stand-in
 * javax.microedition.media.Manager offers it.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

/**
 * MMAPI's VideoControl extends GUIControl; this one extends Control.
 */
public interface VideoControl extends Control
{
    int USE_DIRECT_VIDEO = 1;

    Object initDisplayMode(int mode, Object arg);

    void setDisplayLocation(int x, int y);

    void setDisplaySize(int width, int height) throws MediaException;

    void setVisible(boolean visible);

    byte[] getSnapshot(String imageType) throws MediaException;
}
