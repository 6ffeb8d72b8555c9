/*
 * Loads the messaging skin images from the application's resources into public static fields once,
 * on the first call; later calls return at once and screens read the fields directly.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class SkinImages {

    private static boolean initialized = false;
    public static Image skinImage;
    public static Image statusImage;
    public static Image imImage;
    public static Image bubbleImage;
    public static Image smileyImage;
    public static Image status2Image;
    public static Image fadeImage;
    public static Image arrowImage;
    public static Image tabsImage;

    public static void loadImages() {
        if (!initialized) {
            // The flag is set before loading, so a load that throws is not attempted again by
            // later calls.
            initialized = true;
            skinImage = AppUtils2.createImage("/im/imskin.png");
            statusImage = AppUtils2.createImage("/im/status.png");
            status2Image = AppUtils2.createImage("/im/st2.png");
            imImage = AppUtils2.createImage("/im/im.png");
            bubbleImage = AppUtils2.createImage("/im/imb.png");
            smileyImage = AppUtils2.createImage("/smiley.png");
            AppUtils2.createImage("/im/st.png");
            fadeImage = AppUtils2.createImage("/im/fade.png");
            arrowImage = AppUtils2.createImage("/im/ar.png");
            tabsImage = AppUtils2.createImage("/im/tabs.png");
        }
    }
}
