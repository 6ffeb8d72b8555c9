/*
 * Row indexes and top pixel offset describing the visible list range.
 */
package unnamed;

public final class ListLayout
{

  public int startRow;
  public int firstVisible;
  public int firstTop;
  public int lastRow;

}
