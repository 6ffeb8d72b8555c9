/*
 * Stand-in for javax.microedition.amms.control.camera.ZoomControl of JSR-234 (AMMS), a phone's camera
 * API that no served package holds. Only the members the client calls; a player that offers no such
 * control (as MicroEmulator's) is what the client expects on phones without AMMS.
 */
package javax.microedition.amms.control.camera;

import javax.microedition.media.Control;

public interface ZoomControl extends Control
{
    int getOpticalZoom();

    int setOpticalZoom(int level);

    int getMaxOpticalZoom();

    int getOpticalZoomLevels();

    int getDigitalZoom();

    int setDigitalZoom(int level);

    int getMaxDigitalZoom();

    int getDigitalZoomLevels();
}
