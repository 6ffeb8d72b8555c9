/*
 * Lets the user edit a phone number and message text and send them as one SMS. A two-row scroll
 * list shows the number and the wrapped message. Activating a row opens an EditScreen, whose
 * result comes back as event 1050626 and triggers layoutFields. A resize event must arrive before
 * layout, because layoutFields sizes both rows from this screen's width. Send calls SmsSender; if
 * it succeeds, or on Back, the listener gets event 1093638 with 30.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public final class SendMessageForm extends Screen {
  
  private Navigator listener;
  private ScrollList2 messageForm;
  /**
   * Wrapped lines of the message, reused between layout and painting so the row height matches
   * what is drawn.
   */
  private TextWrapper textLayout;
  private String number;
  private String message;
  
  public SendMessageForm(final MainCanvas display, final Navigator listener, final Object number) {
    super(display);
    this.number = (String) number;
    this.listener = listener;
    this.textLayout = new TextWrapper();
    
    ListItem[] items = new ListItem[2];
    // Row item ids 0 and 1 select the number and the message in the edit, paint and result
    // handlers.
    items[0] = new ListItem(0, 0, 0, 0, 0, 0, 2);
    items[1] = new ListItem(1, 0, 0, 0, 0, 0, 2);
    
    this.messageForm = new ScrollList2(display, this);
    this.messageForm.setItems(items);
    ((Screen) this.messageForm).bounds.y = 20;
    
    // Menu commands for sending and going back; handleEvent receives them as event 1093635 with p0
    // 1 and 2.
    this.data = new MenuState(this, 3, "Send", 1, "Back", 2, null, 1);
    this.data.commandMode = 0;
    
    this.message = "";
  }
  
  public final int handleEvent(final int eventType, final int p0, final int p1, final int p2, final Object p3, final Object p4, final Object p5) {
    switch (eventType) {
      case 108:
        final Painter painter = (Painter) p3;
        // The tray is drawn first and the list is painted over the rest.
        ThemeImages.drawTray(painter, super.bounds.width);
        this.messageForm.handleEvent(eventType, p0, p1, p2, p3, p4, p5);
        break;
      case 301:
        super.bounds.width = p0;
        super.bounds.height = p1;
        
        this.layoutFields();
        break;
      case 1049089:
      case 1049090:
      case 1049091:
      case 1049345:
      case 1049346:
      case 1049347:
      case 1049348:
        // Key and pointer navigation events go straight to the list.
        this.messageForm.handleEvent(eventType, p0, p1, p2, p3, p4, p5);
        break;
      case 1049862:
        final EditScreen editScreen = new EditScreen(super.owner);
        switch (p0) {
          case 0:
            // The number is limited to 40 characters and the message to 999; the owner shows the
            // editor through event 203.
            editScreen.startLimitedTextEdit(this, p0, "Number: ", this.number, 0, 40);
            break;
          case 1:
            editScreen.startLimitedTextEdit(this, p0, "Message: ", this.message, 0, 999);
            break;
        }
        super.owner.handleEvent(203, 0, 0, 0, editScreen, null, null);
        break;
      case 1049858:
        final Painter painterA = (Painter) p3;
        final ClipRect clipRect = (ClipRect) p4;
        final ListItem listItem = (ListItem) p5;
        
        painterA.setColor(0);
        painterA.setFont(Fonts.smallFont);
        switch (listItem.itemId) {
          case 0:
            // The "Number: " label sits at x 5, left of the row, and is drawn before clipping to
            // the row so it is not cut off.
            painterA.drawText("Number: ", 5, clipRect.y + 3);
            painterA.clipRect(clipRect.x, clipRect.y, clipRect.width, clipRect.height);
            painterA.drawText(this.number, clipRect.x + 5, clipRect.y + (clipRect.height - Fonts.fontHeight) / 2);
            break;
          case 1:
            painterA.clipRect(clipRect.x, clipRect.y, clipRect.width, clipRect.height);
            // The message is drawn from the line breaks computed in layoutFields.
            TextWrapper.drawText(painterA, clipRect.x + 5, clipRect.y + 3, super.owner.contentSize.height, null, this.message, Fonts.fonts, 0, 0, 0, this.textLayout);
            break;
        }
        break;
      case 1093635:
        switch (p0) {
          case 1:
            try {
              SmsSender.sendSms(this.number, this.message);
            } catch (final Exception ex1) {
              ex1.printStackTrace();
              // On failure the owner shows an error and the screen stays open; on success control
              // falls into case 2 and the listener closes it.
              super.owner.handleEvent(1052678, 1, 0, 0, this, "Failed to send SMS.", null);
              break;
            }
            // falls through to notify the listener
          case 2:
            this.listener.handleEvent(1093638, 30, 0, 0, null, null, null);
            break;
        }
        break;
      case 1050626:
        switch (p0) {
          case 0:
            // p0 is the row id passed to the editor, so the result goes back into the field it
            // came from.
            this.number = (String) p3;
            break;
          case 1:
            this.message = (String) p3;
            break;
        }
        this.layoutFields();
        break;
      default:
        return super.handleEvent(eventType, p0, p1, p2, p3, p4, p5);
    }
    return 0;
  }
  
  public final Object queryValue(final int eventType, final Object p1) {
    switch (eventType) {
      // Exposes the menu state when event 1097737 is queried; every other query yields null.
      case 1097737:
        return this.data;
    }
    return null;
  }
  
  private void layoutFields() {
    // Reserves 7 pixels for the scrollbar on touch devices and 4 otherwise.
    int scrollWidth = ((Canvas) this.owner).hasPointerEvents() ? 7 : 4;
    // Wrap width leaves room for the scrollbar, the row's 5 pixel inset and 10 pixels of padding;
    // at width 240 on a touch device that is 240-7-5-10 = 218.
    this.textLayout = TextWrapper.wrapText(null, this.message, this.bounds.width - scrollWidth - 5 - 10, Integer.MAX_VALUE, null, this.textLayout);
    this.messageForm.items[0].bounds.x = 5 + Fonts.smallFont.stringWidth("Number: ");
    this.messageForm.items[0].bounds.y = 5;
    this.messageForm.items[0].bounds.width = this.bounds.width - scrollWidth - 5 - Fonts.smallFont.stringWidth("Number: ");
    this.messageForm.items[0].bounds.height = Fonts.fontHeight + 6;
    
    this.messageForm.items[1].bounds.x = 5;
    // The message row starts below the number row, and its height follows the line count. With a
    // font height of 14 and 3 lines, y is 30, height is 48 and contentHeight is 84.
    this.messageForm.items[1].bounds.y = 10 + Fonts.fontHeight + 6;
    this.messageForm.items[1].bounds.width = this.bounds.width - scrollWidth - 5;
    this.messageForm.items[1].bounds.height = this.textLayout.lineCount * Fonts.fontHeight + 6;
    
    this.messageForm.contentHeight = this.messageForm.items[1].bounds.y + this.messageForm.items[1].bounds.height + 6;
    // The list must be resized before the comparison below, because its height comes from that
    // resize.
    this.messageForm.handleEvent(301, this.bounds.width, super.owner.contentSize.height - ((Screen) this.messageForm).bounds.y, 0, null, null, null);
    // When the content overflows, both rows narrow by 7 pixels to make room for the scrollbar.
    if (this.messageForm.contentHeight > ((Screen) this.messageForm).bounds.height) {
      this.messageForm.items[0].bounds.width -= 7;
      this.messageForm.items[1].bounds.width -= 7;
    }
  }
  
}
