/*
 * Two pixel lengths: one for each ordinary item, and one for the selected item.
 */
package unnamed;

public final class CellMetrics
{
    public int unitSize;
    public int lastUnitSize;
}
