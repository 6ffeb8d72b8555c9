package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Font;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Lets a plain JUnit test use lcdui (Font, Image, Canvas and the framework's screens) without
 * starting the program: {@link #init()} installs MicroEmulator's default device, headless (no
 * window, no display needed), once per JVM, and sets the framework fonts (Fonts.applyFonts) as
 * the program does at start. It does not start a MIDlet; tests that need the running program use
 * ProgramHarness.
 */
public final class HeadlessDevice {

    private HeadlessDevice() {
    }

    public static synchronized void init() {
        // The device is installed only once per JVM; later calls keep the first device and its
        // context.
        if (DeviceFactory.getDevice() == null) {
            EmulatorContext context = new EmulatorContext() {
                // With a no-UI display component nothing opens a window, so the tests need no
                // display.
                private final DisplayComponent displayComponent = new NoUiDisplayComponent();
                private final InputMethod inputMethod = new J2SEInputMethod();
                private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
                private final FontManager fontManager = new J2SEFontManager();

                public DisplayComponent getDisplayComponent() { return displayComponent; }
                public InputMethod getDeviceInputMethod() { return inputMethod; }
                public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
                public FontManager getDeviceFontManager() { return fontManager; }
                // Resources are looked up through this class, so they resolve on the test
                // classpath.
                public InputStream getResourceAsStream(String name) { return HeadlessDevice.class.getResourceAsStream(name); }
                // Platform requests are never carried out here.
                public boolean platformRequest(String url) { return false; }
            };
            J2SEDevice device = new J2SEDevice();
            // The device is initialised before it is published, so nobody sees a half-set device.
            device.init(context);
            DeviceFactory.setDevice(device);
        }
        // The fonts are applied on every call, not just the first, so each caller gets these two
        // fonts back even if a test changed them.
        Fonts.applyFonts(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL),
                Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
    }
}
