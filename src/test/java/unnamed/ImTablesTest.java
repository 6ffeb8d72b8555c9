package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Field;

import org.junit.Test;
import org.microemu.app.classloader.MIDletClassLoader;

/**
 * The IM label tables as MicroEmulator loads them: its class loader rewrites every program class,
 * and the tables' static initializers must still run after that.
 */
public class ImTablesTest {

    @Test
    public void labelTablesInitializeInTheEmulator() throws Exception {
        MIDletClassLoader loader = new MIDletClassLoader(getClass().getClassLoader());
        // Giving the loader the location of the program's classes makes it define them itself,
        // which the assertSame below checks.
        loader.addURL(ServiceNames.class.getProtectionDomain().getCodeSource().getLocation());

        // initialize = true runs the static initializers inside the emulator's loader.
        Class names = Class.forName("unnamed.ServiceNames", true, loader);
        Class labels = Class.forName("unnamed.PresenceConstants", true, loader);

        assertSame(loader, names.getClassLoader());
        // The field is private, so it is read through reflection with setAccessible.
        Field alt = names.getDeclaredField("serviceNamesAlt");
        alt.setAccessible(true);
        assertEquals(2, ((Object[]) alt.get(null)).length);
        assertEquals("IMAP (SSL)", ((Object[]) labels.getField("protocolNames").get(null))[3]);
    }
}
