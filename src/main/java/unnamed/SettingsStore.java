/*
 * Common contract for int-keyed typed settings, met by ListStore and Preferences and persisted
 * through Persistable's stream methods.
 */
package unnamed;

public interface SettingsStore extends Persistable {
	void clear();

	void putString(int key, String value);

	void putInt(int key, int value);

	void putLong(int key, long value);

	String getString(int key);

	String getStringOr(int key, String def);

	int getInt(int key, int def);

	long getLong(int key, long def);

	boolean getBoolean(int key, boolean def);

	boolean hasText(int key);
}
