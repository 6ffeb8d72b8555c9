/*
 * Holds English default labels for common UI texts as static fields. load replaces each one with
 * the value of its "ui4me.languagepack" property from Resources2, so labels read before load keep
 * their defaults.
 */
package unnamed;

public final class LanguagePack {
    public static String cancelText = "Cancel";
    public static String okText = "OK";
    public static String yesText = "Yes";
    public static String noText = "No";
    public static String optionsText = "Options";
    /**
     * Index 0 is the AM suffix and index 1 the PM one; each has a leading space so it can follow a
     * time directly.
     */
    public static String[] amPmStrings = new String[] { " AM", " PM" };
    public static String selectText = "Select";

    public static void load() {
        selectText = Resources2.getProperty("ui4me.languagepack.select");
        optionsText = Resources2.getProperty("ui4me.languagepack.options");
        okText = Resources2.getProperty("ui4me.languagepack.ok");
        cancelText = Resources2.getProperty("ui4me.languagepack.cancel");
        yesText = Resources2.getProperty("ui4me.languagepack.yes");
        noText = Resources2.getProperty("ui4me.languagepack.no");
        amPmStrings = new String[] { Resources2.getProperty("ui4me.languagepack.am"), Resources2.getProperty("ui4me.languagepack.pm") };
    }
}
