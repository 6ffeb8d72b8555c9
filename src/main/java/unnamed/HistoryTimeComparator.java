/*
 * Orders call records by their long value under key 100, missing as 0, smaller first; CsmsClient
 * uses it when loading a slot.
 */
package unnamed;

final class HistoryTimeComparator implements Comparator {

	HistoryTimeComparator(CsmsClient client) {
	}

	@Override
	public final int compare(Object o, Object other) {
		Preferences first = (CallRecord) o;
		Preferences second = (CallRecord) other;
		long l;
		if ((l = first.getLong(100, 0L) - second
				.getLong(100, 0L)) < 0L) {
			return -1;
		} else if (l > 0L) {
			return 1;
		} else {
			return 0;
		}
	}
}
