/*
 * Holds four column widths: the first is 0 and the rest are 50.
 */
package unnamed;

public final class ColumnLayout {
	public int[] widths;

	public ColumnLayout() {
		this.widths = new int[] { 0, 50, 50, 50 };
	}
}
