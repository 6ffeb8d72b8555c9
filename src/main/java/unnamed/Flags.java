/*
 * Holds one global on/off switch, off until some code sets it.
 */
package unnamed;

public final class Flags {
    public static boolean enabled = false;
}
