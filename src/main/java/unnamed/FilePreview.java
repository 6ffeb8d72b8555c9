/*
 * Shows one file below the tray: an image scaled down to fit, or UTF-8 text wrapped and scrolled
 * in a ScrollList2. Event 1093638 code 103 loads the file in arg1 from the FileSystem in arg2, 301
 * lays out and fits the loaded content again, and 108 paints. The Back key sends 502 to the
 * listener. Loading uses the bounds from the last 301, so a layout has to come before it.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FilePreview
  extends LayeredScreen {
  private Navigator listener;
  private ScrollList2 contentForm;
  /**
   * The full decoded image, kept so that each resize scales from the original.
   */
  private Image originalImage;
  /**
   * Non-null only in image mode; paint and layout test it before textContent.
   */
  private Image scaledImage;
  private String textContent;
  private String caption;
  /**
   * Line breaks for textContent; passed back into wrapText each time with its lineEnds buffer.
   */
  private TextWrapper textLayout;

  public FilePreview(MainCanvas owner, Navigator listener) {
    super(owner);
    this.listener = listener;
    contentForm = new ScrollList2(owner, this);
    contentForm.selectedIndex = -1;
    textLayout = new TextWrapper();

    // Only a Back key, which sends command 1001.
    data = new MenuState(this, 2, null, 0, "Back", 1001, null, 1);
    data.commandMode = 0;
    background = contentForm;
  }

  public final int handleEvent(int id, int param1, int param2, int param3, Object arg1, Object arg2, Object arg3) {
    Painter g;
    switch (id) {
      case 301:
        bounds.width = param1;
        bounds.height = param2;
        // Content starts below the 20-pixel tray and the caption box, which is a font line plus 8.
        contentForm.bounds.y = 20 + Fonts.fontHeight + 8;
        contentForm.handleEvent(301, param1, owner.contentSize.height - (contentForm.bounds.y + 0), 0, null, null, null);

        // On resize, an image keeps its own size when it is smaller than the area in both
        // directions. Otherwise it is fitted to the width, then to the height, keeping its
        // proportions. Example: 400 by 300 in 176 by 150 becomes 176 by 132.
        if (scaledImage != null) {
          Size size = new Size();
          size.width = originalImage.getWidth();
          size.height = originalImage.getHeight();
          if (size.width < contentForm.bounds.width && size.height < contentForm.bounds.height) {
            
            scaledImage = scaleImage(originalImage, size.width, size.height); break;
          } 
          if (size.width > contentForm.bounds.width) {
            size.height = contentForm.bounds.width * size.height / size.width;
            size.width = contentForm.bounds.width;
          } 
          if (size.height > contentForm.bounds.height) {
            size.width = contentForm.bounds.height * size.width / size.height;
            size.height = contentForm.bounds.height;
          } 

          scaledImage = scaleImage(originalImage, size.width, size.height);
          break;
        } 
        if (textContent != null) {
          // Text is rewrapped to width minus 10 here, the same as on loading.
          textLayout = TextWrapper.wrapText("", textContent, contentForm.bounds.width - 10, Integer.MAX_VALUE, textLayout.lineEnds, textLayout);
          contentForm.contentHeight = textLayout.lineCount * Fonts.fontHeight;
        }

        break;

      
      case 108:
        g = (Painter)arg1;
        g.drawTitledBox(caption, contentForm.bounds, true);

        ClipRect clip = ClipRect.fromClip(g);

        if (scaledImage != null) {
          // The image is centred in the content area.
          g.drawImage(scaledImage, (contentForm.bounds.width - scaledImage.getWidth()) / 2, contentForm.bounds.y + (contentForm.bounds.height - scaledImage.getHeight()) / 2, 20);
        } else if (textContent != null) {
          // Text is clipped to the content area and shifted up by scrollOffset; the previous clip
          // comes back before the list paints.
          g.setClipArea(contentForm.bounds);
          TextWrapper.drawText(g, 0, contentForm.bounds.y - contentForm.scrollOffset, owner.contentSize.height, null, textContent, Fonts.fonts, 0, 0, 0, textLayout);
          g.setClip(clip.x, clip.y, clip.width, clip.height);

          contentForm.handleEvent(id, param1, param2, param3, arg1, arg2, arg3);
        } 
        ThemeImages.drawTray(g, bounds.width);
        if (overlay != null)
          overlay.handleEvent(id, param1, param2, param3, arg1, arg2, arg3); 
        break;
      case 1093638:
        switch (param1) {
          case 103:
            try {
              FilePath newPath = (FilePath)arg1;
              FileSystem fs = (FileSystem)arg2;
              
              // The previous content is cleared first, so a file of another type or a failed read
              // shows only its name as the caption. Both of those cases return -1.
              scaledImage = null;
              textContent = null;
              caption = newPath.getFile();
              
              // A name without a dot gives index -1 and an empty extension, which is not
              // previewable.
              int idx = caption.lastIndexOf('.');
              String ext = idx < 0 ? "" : caption.substring(idx).toLowerCase();

              // Each new file starts at the top.
              contentForm.scrollOffset = 0;
              if (".jpg".equals(ext) || ".png".equals(ext) || ".jpeg".equals(ext) || ".pjpeg".equals(ext) || ".gif".equals(ext)) {
                // The whole file is read into memory before it is decoded.
                byte[] bytes = fs.readFile(newPath);
                originalImage = Image.createImage(bytes, 0, bytes.length);
                
                Size size = new Size();
                size.width = originalImage.getWidth();
                size.height = originalImage.getHeight();
                if (size.width >= contentForm.bounds.width || size.height >= contentForm.bounds.height) {
                  if (size.width > contentForm.bounds.width) {
                    size.height = contentForm.bounds.width * size.height / size.width;
                    size.width = contentForm.bounds.width;
                  } 
                  if (size.height > contentForm.bounds.height) {
                    size.width = contentForm.bounds.height * size.width / size.height;
                    size.height = contentForm.bounds.height;
                  } 
                } 

                scaledImage = scaleImage(originalImage, size.width, size.height); break;
              } 
              if (".txt".equals(ext) || ".csv".equals(ext)) {
                byte[] bytes = fs.readFile(newPath);
                textContent = AppUtils2.decodeString(bytes, "UTF-8");
                textLayout = TextWrapper.wrapText("", textContent, contentForm.bounds.width - 10, Integer.MAX_VALUE, textLayout.lineEnds, textLayout);

                contentForm.selectedIndex = -1;
                contentForm.contentHeight = textLayout.lineCount * Fonts.fontHeight;
              } else {
                
                return -1;
              } 
            } catch (IOException e) {
              return -1;
            } 
            break;
        } 
        break;

      
      case 1093635:
        switch (param1) {
          case 1001:
            // Back: the owner drops the preview when it gets reply 502.
            listener.handleEvent(1093638, 502, 0, 0, null, null, null);
            break;
        } 
        break;
      
      default:
        return super.handleEvent(id, param1, param2, param3, arg1, arg2, arg3);
    } 
    return 0;
  }

  // Nearest-neighbour scaling in two passes (columns, then rows) with 16.16 fixed-point steps.
  private static Image scaleImage(Image src, int width, int height) {
    // width and height must be positive, since Image.createImage rejects 0. Example: 400 columns
    // down to 176 gives a step of 148945, about 2.27 source columns; the first sample is half a
    // step in, so column 0 copies source column 1.
    int srcWidth = src.getWidth();
    int srcHeight = src.getHeight();
    
    Image tmp = Image.createImage(width, srcHeight);
    Graphics g = tmp.getGraphics();
    int ratio = (srcWidth << 16) / width;
    
    int srcPos = ratio / 2;
    for (int i = 0; i < width; i++) {
      // Each target column is clipped to one pixel, and the source is drawn shifted left so that
      // source column srcPos >> 16 falls in it.
      g.setClip(i, 0, 1, srcHeight);
      g.drawImage(src, i - (srcPos >> 16), 0, 20);
      srcPos += ratio;
    } 
    
    Image scaled = Image.createImage(width, height);
    g = scaled.getGraphics();
    ratio = (srcHeight << 16) / height;
    
    srcPos = ratio / 2;
    for (int i = 0; i < height; i++) {
      // The same again for rows, reading from the column-scaled image.
      g.setClip(0, i, width, 1);
      g.drawImage(tmp, 0, i - (srcPos >> 16), 20);
      srcPos += ratio;
    } 
    
    return scaled;
  }
}
