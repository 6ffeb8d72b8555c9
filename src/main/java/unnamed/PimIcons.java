/*
 * Lazily creates one shared holder of the phone and tag images and draws tag icons cut from the
 * tag strip.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class PimIcons
{
  public Image phoneIcon;
  private Image tagIcon;
  private static PimIcons instance;

  public PimIcons()
  {
    this.phoneIcon = AppUtils2.createImage("/pim.ph.png");
    this.tagIcon = AppUtils2.createImage("/pim.tag.png");
  }

  public static PimIcons getInstance()
  {
    if (instance == null)
      return instance = new PimIcons();
    return instance;
  }

  public static void drawTag(Painter paramPainter, int paramInt1, int paramInt2, int paramInt3)
  {
    // Tag 0 draws nothing; tag n takes cell n-1, so tag 3 starts at x 32, anchored TOP plus LEFT
    // (20).
    if (paramInt3 == 0)
      return;
    // tag icons are 16x16 cells laid out side by side in one strip
    paramPainter.drawRegion(getInstance().tagIcon, paramInt3 - 1 << 4, 0, 16, 16, 0, paramInt1, paramInt2, 20);
  }
}
