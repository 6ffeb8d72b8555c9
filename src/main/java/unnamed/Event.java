/*
 * Plain mutable holder for one event's code, data, type, payload object and repeat and sticky
 * flags.
 */
package unnamed;

public final class Event
{
  public int     code;
  public int     data;
  public int     type;
  public Object  payload;
  public boolean repeat;
  public boolean sticky;

  public Event()
  {
    this.repeat = false;
  }

  public Event(final int code, final int data, final int type, final boolean sticky)
  {
    this.repeat = false;
    this.code = code;
    this.data = data;
    this.type = 0;
    this.sticky = true;
  }
}
