package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;

/**
 * How the Smart SMS and Smart Call forms turn a typed number into an international one
 * (SmartSmsForm.findNumber, CallBackScreen.findContact): only digits and '+' are kept, a '+'
 * number is matched against 1- to 3-digit country codes, any other number loses its leading zeros
 * and gets the default country code. The forms' private methods are called on instances made
 * without their constructors, which need a display.
 */
public class CountryCodeNormalisationTest {

    private static Object blank(Class type) throws Exception {
        // allocateInstance makes an object without running any constructor, so all its fields hold
        // default values. This needs a runtime that still has sun.misc.Unsafe.
        Field f = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        f.setAccessible(true);
        Object unsafe = f.get(null);
        return unsafe.getClass().getMethod("allocateInstance", new Class[] {Class.class}).invoke(unsafe, new Object[] {type});
    }

    private static Object call(Object form, String name, String number, int countryCode) throws Exception {
        Method m = form.getClass().getDeclaredMethod(name, new Class[] {String.class, int.class});
        m.setAccessible(true);
        // Exceptions from the method come back wrapped in InvocationTargetException.
        return m.invoke(form, new Object[] {number, Integer.valueOf(countryCode)});
    }

    @Test
    public void typedNumbersGetTheCountryCode() throws Exception {
        // Digits only: 091234567. The leading zero is dropped and 65 added, giving +6591234567.
        PhoneNumberInfo local = (PhoneNumberInfo) call(blank(SmartSmsForm.class), "findNumber", "(0)9123-4567", 65);
        assertEquals("+6591234567", local.fullNumber);
        assertEquals(CountryCodes.getCountryName(65), local.countryName);

        // The '+' number matches code 44, and the rest is its local part.
        PhoneNumberInfo foreign = (PhoneNumberInfo) call(blank(SmartSmsForm.class), "findNumber", "+44 20 7946 0000", 65);
        assertEquals("+442079460000", foreign.fullNumber);
        assertEquals("2079460000", foreign.localNumber);
        assertEquals(CountryCodes.getCountryName(44), foreign.countryName);
    }

    @Test
    public void shortInternationalNumberIsKeptAsTyped() throws Exception {
        // "+4" matches no country code, so it is kept as typed with no country name.
        PhoneNumber p = (PhoneNumber) call(blank(CallBackScreen.class), "findContact", "+4", 65);
        assertEquals("+4", p.fullNumber);
        assertNull(p.countryName);
    }
}
