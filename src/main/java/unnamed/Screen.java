/*
 * Base screen that takes its id from a static counter and keeps a bounds rectangle and an optional
 * menu state. Resize message 301 stores the width and height, and key 1097737 returns the menu
 * state.
 */
package unnamed;

public abstract class Screen
        extends AbstractEventHandler
{
  private static int nextId = 1;
  public MainCanvas  owner;
  public ClipRect    bounds;
  public int         id;
  public MenuState   data;

  public Screen(final MainCanvas owner)
  {
    this.owner = owner;
    // Ids start at 1; MainCanvas replaces this id when the screen is shown as a popup.
    this.id = nextId++;
    this.bounds = new ClipRect();
  }

  @Override
  public int handleEvent(final int msg, final int n1, final int n2,
          final int n3, final Object o1, final Object o2, final Object o3)
  {
    switch (msg)
    {
      case 301:
      {
        this.bounds.width = n1;
        this.bounds.height = n2;
        break;
      }
    }
    return 0;
  }

  @Override
  public Object queryValue(final int key, final Object o)
  {
    switch (key)
    {
      case 1097737:
      {
        return this.data;
      }
      default:
      {
        return null;
      }
    }
  }
}
