/*
 * A named, described log channel with an on/off flag that starts on.
 */
package unnamed;

final class MonitorEntry {

    String name;
    boolean enabled;
    String description;

    MonitorEntry(String name, String description) {
        this.name = name;
        this.description = description;
        this.enabled = true;
    }
}
