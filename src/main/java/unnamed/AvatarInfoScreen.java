/*
 * Shows one contact's details: a 64-pixel avatar frame and a scrollable text block inside a scroll
 * panel. A load event carrying a Channel fills the text and shows the avatar cached in the RMS
 * file store, or a default icon if there is none. It then opens a download dialog and asks the
 * media request service for a fresh image. A later completion event closes that dialog, swaps in
 * the new image and caches it under the contact's photo key. Paint, layout and scroll events keep
 * the panel's content height and the text offset in step, and Back is passed up to the parent
 * navigator.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class AvatarInfoScreen extends LayeredScreen implements EventHandler
{
    private ScrollList2 detailPanel;
    private TextFlow textView;
    private Image avatarImage;
    /**
     * Negated scroll position from event 1049859, passed to the text view on each paint.
     */
    private int scrollOffset;
    /**
     * Overlay id returned by pushOverlay for the download dialog, kept so it can be sent back with
     * event 8193 once the image arrives.
     */
    private int downloadDialogId;
    private Channel contact;
    private Navigator parentScreen;
    
    public AvatarInfoScreen(MainCanvas owner, Navigator screen)
    {
        super(owner);
        new Size();
        this.parentScreen = screen;
        char[] text = "\n".toCharArray();
        textView = new TextFlow();
        // The screen acts as the text view's image provider through the measureImage, drawImage
        // and hasImages methods below.
        textView.imageProvider = this;
        // A single newline gives the view something to lay out before any contact is loaded.
        textView.setText(text, text.length);
        detailPanel = new ScrollList2(owner, this);
        detailPanel.selectedIndex = -1;
        background = detailPanel;
        autoResize = false;
        // Only the third command slot is filled, as Back with id 3, which the 1093635 branch of
        // handleEvent forwards to the parent.
        data = MenuState.create(this, 2, "", -1, "", -1, "Back", 3, null, 1);
        data.commandMode = 2;
    }

    /**
     * Ignores id and avatarSize: every image slot is drawn as a fixed 64 by 64 filled box with a
     * border, and the avatar, if any, is drawn at the box's centre point (x + 32, y + 32).
     */
    public final void drawImage(Painter g, int id, int x, int y, int avatarSize)
    {
        g.setColor(0xDFE6EB);
        g.fillRect(x, y, 64, 64);
        if(avatarImage!=null)
            g.drawImage(avatarImage, x + 32, y + 32, 3);
        g.setColor(0xBBBED6);
        g.drawRect(x, y, 64, 64);
    }

    public final int handleEvent(int eventCode, int param1, int param2, int param3, Object objParam1, Object objParam2, Object objParam3)
    {
        switch(eventCode)
        {
        case 108:
        {
            Painter g = (Painter)objParam1;
            ThemeImages.drawTray(g, bounds.width);
            // The current clip is saved so it can be restored after the panel and text are drawn;
            // the overlay is then painted without the panel's clip.
            ClipRect clip = ClipRect.fromClip(g);
            g.setClipArea(detailPanel.bounds);
            detailPanel.handleEvent(108, param1, param2, param3, objParam1, objParam2, objParam3);
            textView.paint(g, 6, 25, scrollOffset, bounds.width-10, bounds.height, 0);
            g.setClipArea(clip);
            if(overlay!=null)
                overlay.handleEvent(eventCode, param1, param2, param3, objParam1, objParam2, objParam3);
            break;
        }
        case 303:
            textView.layout(bounds.width-12);
            // The panel's scroll range is the text height plus 60; for example, 140-pixel text
            // gives a contentHeight of 200.
            detailPanel.contentHeight = textView.totalHeight+60;
            detailPanel.bounds.y = 20;
            // The panel sits 20 pixels down and is sized to the rest of the owner's height; for
            // example, a height of 320 gives 300.
            detailPanel.handleEvent(301, owner.contentSize.width, owner.contentSize.height - detailPanel.bounds.y, 0, null, null, null);
            break;
        case 1049859:
            // Stored negated: a param1 of 40 becomes -40.
            scrollOffset = -param1;
            break;
        case 1093635:
            switch(param1)
            {
            case 3:
                parentScreen.handleEvent(1093638, 3, 0, 0, null, null, null);
                break;
            }
            break;
        case 1093638:
            switch(param1)
            {
            case 1:
            {
                contact = (Channel)objParam1;
                // The key is read before the catch below may blank photoName, so the download
                // request still uses the old key.
                String photoKey = contact.photoName;
                try
                {
                    byte[] imageData = RmsFileSystem.getInstance().readFile(new FilePath("/~tmp/avatar/"+photoKey));
                    avatarImage = Image.createImage(imageData, 0, imageData.length);
                }
                catch(Exception exception)
                {
                    // With no cached file, or one that cannot be decoded, the photo name is
                    // blanked and the default icon is shown until the download finishes.
                    contact.photoName = "";
                    avatarImage = ThemeImages.photoIcon;
                }
                downloadDialogId = pushOverlay(DialogFactory.createDialog(owner, 2, 2, 0, 3, this, null, "Downloading photo"));
                MediaRequestHandler mediaReq = (MediaRequestHandler)Resources2.getObject("ext.request");
                // Asks the media service, with this screen as handler, for a 64 by 64 image of the
                // contact under the old photo key.
                mediaReq.requestImage(this, 2, contact.displayName(), contact.type, 64, 64, photoKey);
                // The text is a fixed header line and a blank line, followed by the status label,
                // name, display name, status label and status text, one per line.
                String status = "\u00a9ca\u00ae\n\n";
                status += ServiceNames.statusLabelsShort[contact.status]+"\n";
                status += contact.getName()+"\n";
                status += contact.displayName()+"\n";
                status += ServiceNames.statusLabelsShort[contact.status]+"\n";
                status += contact.statusText+"\n";
                char[] statusText = status.toCharArray();
                textView.setText(statusText, statusText.length);
                // The text is relaid out before the panel is resized, so the panel's content
                // height matches the new text.
                textView.layout(bounds.width-12);
                detailPanel.contentHeight = textView.totalHeight+60;
                detailPanel.handleEvent(301, owner.contentSize.width, owner.contentSize.height - detailPanel.bounds.y, 0, null, null, null);
                break;
            }
            case 2: //finished loading image
            {
                // The stored dialog id goes out with event 8193 before anything else, whatever the
                // outcome.
                handleEvent(8193, downloadDialogId, 0, 0, null, null, null);
                byte[] imageData;
                String photoKey;
                // A param3 of 2 skips every update, including the repaint.
                if(param3!=2)
                {
                    // A param2 of 0 means the image bytes are in objParam3 and their key is in
                    // objParam2. Any other value falls back to the default icon, but only when an
                    // avatar is already showing.
                    if(param2 == 0)
                    {
                        imageData = (byte[])objParam3;
                        photoKey = (String)objParam2;
                        // A key of "0" leaves the current avatar untouched.
                        if(!"0".equals(photoKey))
                        {
                            try
                            {
                                // photoName changes before decoding, so if the decode or the write
                                // fails, the new key is kept while the default icon is shown.
                                contact.photoName = photoKey; //update contact avatar id;
                                avatarImage = Image.createImage(imageData, 0, imageData.length);
                                // The image is cached at the same RMS path that case 1 reads, and
                                // then the contact list is saved.
                                RmsFileSystem.getInstance().writeFile(new FilePath("/~tmp/avatar/"+photoKey), imageData);
                                ImClient im = (ImClient)Resources2.getObject("ext.im");
                                im.state.saveContacts();
                            }
                            catch(Exception exception)
                            {
                                avatarImage = ThemeImages.photoIcon;
                            }
                        }
                    }
                    else if(avatarImage != null)
                        avatarImage = ThemeImages.photoIcon;
                    ((Canvas)owner).repaint();
                }
                break;
            }
            }
            break;
        default:
            return super.handleEvent(eventCode, param1, param2, param3, objParam1, objParam2, objParam3);
        }
        return 0;
    }

    /**
     * Sizes depend on id: 0 gives 64 by 64, 1 gives 32 by 32 and anything else gives zero. The
     * passed Size is filled in and returned.
     */
    public final Size measureImage(Size size, int id, int row, Font font)
    {
        switch(id)
        {
        case 0:
            size.width = 64;
            size.height = 64;
            break;
        case 1:
            size.width = 32;
            size.height = 32;
            break;
        default:
            size.width = 0;
            size.height = 0;
            break;
        }
        return size;
    }

    public final boolean hasImages()
    {
        return false;
    }
}
