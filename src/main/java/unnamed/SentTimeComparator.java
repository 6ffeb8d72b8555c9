/*
 * Same ordering by the long value under key 100, smaller first; CsmsClient uses it when merging a
 * list into a slot.
 */
package unnamed;

final class SentTimeComparator implements Comparator {

	SentTimeComparator(CsmsClient client) {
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
