/*
 * Draws the startup splash: background at the bottom, title image, an animated spinner over the
 * title, and version, company and info lines at the bottom right. The spinner runs on owner timer
 * events: 104 from the constructor, 102 asking the owner (event 105) for timer 13 at 75, and 103
 * advancing a frame and repainting only the spinner's rectangle. Company and info text come from
 * resource properties, overridden by nonempty application properties Company and Info.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

public final class SplashScreen extends LayeredScreen
{
  private String infoText;
  private String companyText;
  private Image backgroundImage;
  private Image titleImage;
  private Sprite spinner;

  public SplashScreen(MainCanvas paramCanvas)
  {
    super(paramCanvas);
    Image localImage = AppUtils2.createImage("/s.ani.png");
    if (localImage != null)
    {
      // Frames are 36 by 36. The value passed is 900 divided by the frame count; a 216-wide strip
      // has 6 frames and gives 150.
      this.spinner = new Sprite(localImage, 36, 36);
      if (this.spinner != null)
        paramCanvas.handleEvent(104, 13, 0, 900 / (localImage.getWidth() / 36), this, null, null);
    }
    this.titleImage = AppUtils2.createImage("/s.ttl.png");
    this.backgroundImage = AppUtils2.createImage("/bg.splash.jpg");
    if (this.backgroundImage == null)
      this.backgroundImage = AppUtils2.createImage("/bg.splash.png");
    this.companyText = Resources2.getPropertyOr("splash.extra.1", null);
    this.infoText = Resources2.getPropertyOr("splash.extra.2", null);
    if (AppUtils2.isNotEmpty(((MIDlet)AppMidlet2.getInstance()).getAppProperty("Company")))
      this.companyText = ((MIDlet)AppMidlet2.getInstance()).getAppProperty("Company");
    if (AppUtils2.isNotEmpty(((MIDlet)AppMidlet2.getInstance()).getAppProperty("Info")))
      this.infoText = ((MIDlet)AppMidlet2.getInstance()).getAppProperty("Info");
    ((MIDlet)AppMidlet2.getInstance()).getAppProperty("Version");
  }

  public final int handleEvent(int paramInt1, int paramInt2, int paramInt3, int paramInt4, Object paramObject1, Object paramObject2, Object paramObject3)
  {
    switch (paramInt1)
    {
    // Event 102 asks the owner for timer 13 only when the spinner loaded.
    case 102:
      if (this.spinner != null)
        this.owner.handleEvent(105, 13, 0, 75, this, null, null);
      break;
    // Event 103 advances one frame and repaints just the spinner's area.
    case 103:
      if (this.spinner != null)
      {
        this.spinner.nextFrame();
        ((Canvas)this.owner).repaint(this.spinner.getX(), this.spinner.getY(), this.spinner.getWidth(), this.spinner.getHeight());
      }
      break;
    case 108:
      Painter localPainter = (Painter)paramObject1;
      if (this.backgroundImage != null)
        localPainter.drawImage(this.backgroundImage, (this.bounds.width - this.backgroundImage.getWidth()) / 2, this.bounds.height - this.backgroundImage.getHeight(), 20);
      if (this.titleImage != null)
        localPainter.drawImage(this.titleImage, this.bounds.width / 2, 40, 17);
      if ((this.spinner != null) && (this.titleImage != null))
      {
        // The spinner sits 35 pixels right of the title's left edge, centered vertically within
        // the title's height.
        this.spinner.setPosition(this.bounds.width / 2 - this.titleImage.getWidth() / 2 + 35, 40 + (this.titleImage.getHeight() - this.spinner.getHeight()) / 2);
        this.spinner.paint(localPainter.graphics);
      }
      String str = ((MIDlet)AppMidlet2.getInstance()).getAppProperty("Version");
      // A missing Version property shows as 0.0.
      if (str == null)
        str = "0.0";
      // Anchor 40 is BOTTOM plus RIGHT: version on the bottom line, info one font height above it
      // and company two above it.
      localPainter.drawString(str, this.bounds.width - 5, this.owner.contentSize.height - 2, 40);
      if (this.companyText != null)
        localPainter.drawString(this.companyText, this.bounds.width - 5, this.owner.contentSize.height - 2 - (Fonts.fontHeight << 1), 40);
      if (this.infoText != null)
        localPainter.drawString(this.infoText, this.bounds.width - 5, this.owner.contentSize.height - 2 - Fonts.fontHeight, 40);
      break;
    default:
      return super.handleEvent(paramInt1, paramInt2, paramInt3, paramInt4, paramObject1, paramObject2, paramObject3);
    }
    return 0;
  }
}
