/*
 * Mutable width and height pair; toString prints, for example, "w=240, h=320".
 */
package unnamed;

public final class Size
{
  public int width;
  public int height;

  @Override
  public final String toString()
  {
    return "w=" + this.width + ", h=" + this.height;
  }
}
