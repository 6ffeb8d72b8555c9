/*
 * install creates a new empty MemoryRecordStoreManager and a minimal MicroEmulator whose
 * getRecordStoreManager returns it; its other overrides return null or false, or do nothing. After
 * another install, MIDletBridge hands out the new manager, so stores made through the earlier one
 * are no longer reached.
 */
package unnamed;

import java.io.InputStream;

import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Record stores for plain JUnit tests, without starting the emulator: MicroEmulator's
 * MemoryRecordStoreManager behind MIDletBridge, which javax.microedition.rms.RecordStore asks for
 * its manager. Each install starts with no stores.
 */
final class MemoryRecordStores {

    static void install() {
        final RecordStoreManager manager = new MemoryRecordStoreManager();
        MicroEmulator emulator = new MicroEmulator() {
            public RecordStoreManager getRecordStoreManager() {
                return manager;
            }

            public Launcher getLauncher() {
                return null;
            }

            public String getAppProperty(String key) {
                return null;
            }

            public InputStream getResourceAsStream(String name) {
                return null;
            }

            public void notifyDestroyed(MIDletContext context) {
            }

            public void destroyMIDletContext(MIDletContext context) {
            }

            public int checkPermission(String permission) {
                return 1;
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        // The manager is given the emulator before the bridge starts handing that emulator out.
        manager.init(emulator);
        MIDletBridge.setMicroEmulator(emulator);
    }
}
