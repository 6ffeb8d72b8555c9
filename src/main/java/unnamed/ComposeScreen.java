/*
 * Runs the quick-compose form for one MailMessage: nine rows in a ScrollList2 (from, to, cc, bcc,
 * subject, priority, attachments, include-original toggle, body) and, for replies and forwards,
 * the quoted original drawn under the body. Event 0x10B006 with x 4001 loads the message and must
 * come before any resize or paint, since layout and drawing read draft. Activating a row opens an
 * EditScreen or forwards a request to owner10; edit results return through 0x100802, update draft
 * and re-run updateLayout, which wraps field text and stacks row positions. Menu commands send,
 * save to draft or leave, and each ends in an event or call on owner10.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class ComposeScreen extends LayeredScreen {

  /**
   * Holds the nine field rows, indexed 0 to 8 like getFieldText.
   */
  private ScrollList2 list;
  /**
   * Null until event 0x10B006 with x 4001 sets it.
   */
  private MailMessage draft;
  private TextWrapper textLayout;
  /**
   * Wrap results per field index; slot 9 holds the quoted original, which has no row of its own.
   */
  private int[][] wrappedLines;
  private int[] lineCounts;
  private Image includedIcon;
  /**
   * Whether sending must still ask about an empty body; only re-armed for new mail.
   */
  private boolean askNoMessage;
  private boolean askNoSubject;
  /**
   * Set by event 0x10B006 with x 4002; lets Back leave without asking when nothing changed since.
   */
  private boolean draftSaved;

  private LoginResult options;
  private SendEmailScreen owner10;
  private String title;

  public ComposeScreen(MainCanvas owner, SendEmailScreen owner10, LoginResult options) {
    super(owner);
    this.owner10 = owner10;
    list = new ScrollList2(owner, this);
    includedIcon = AppUtils2.createImage("/qf.inc.png");
    textLayout = new TextWrapper();
    wrappedLines = new int[10][];
    lineCounts = new int[10];
    // Left key sends (100), right key goes Back (103); the Options menu also offers Save to draft
    // (101).
    data = new MenuState(this, 3, "Send", 100, "Back", 103, new MenuItem("Options", new MenuItem[] {
      new MenuItem("Send", 100), new MenuItem("Save to draft", 101)
    }, (byte) 0), 1);
    data.commandMode = 0;
    this.options = options;
    background = list;
  }

  public int handleEvent(int type, int x, int y, int modifiers, Object item, Object extra, Object extra2) {
    switch(type) {
      case 108:
        Painter g = (Painter) item;
        ClipRect clipRect = ClipRect.fromClip(g);
        g.drawTitledBox(title, list.bounds, false);
        g.setFont(Fonts.smallFont);
        // The quoted original is drawn only for non-new messages (kind > 0), clipped to the
        // list area.
        if (draft.kind > 0) {
          int clipX = list.bounds.x;
          int clipY = list.bounds.y;
          int clipW = list.bounds.width;
          int clipH = list.bounds.height;
          g.setClip(clipX, clipY, clipW, clipH);
          // Top of the quoted text: bottom of row 8 on screen plus one header-bar height and 8
          // pixels. For list y 40, row 8 at y 100 with height 50, scroll 30 and fontHeight 12 this
          // gives 180.
          int quoteX = list.bounds.y + list.items[8].bounds.y + list.items[8].bounds.height - list.scrollOffset + Fonts.fontHeight + 8;
          int quoteWidth = lineCounts[9] * Fonts.fontHeight;
          // The quote area is cut at the content bottom; with 5 lines (60 pixels) from y 180 and
          // content height 220 it is drawn 40 pixels tall.
          if (quoteX + quoteWidth > owner.contentSize.height) {
            quoteWidth = owner.contentSize.height - quoteX;
          }
          g.setColor(0xeeeeee);
          g.fillRect(0, quoteX, bounds.width, quoteWidth);
          g.setColor(0xdddddd);
          // The darker bar directly above the quote carries the included or not-included label.
          g.fillRect(0, quoteX - Fonts.fontHeight, bounds.width, Fonts.fontHeight);
          g.setColor(0);
          if (draft.includeQuote) {
            g.drawImage(includedIcon, 4, quoteX - Fonts.fontHeight, 20);
            g.drawText("Message included", 22, quoteX - Fonts.fontHeight);
          } else {
            g.drawText("Message not included", 4, quoteX - Fonts.fontHeight);
          }
          // Uses the line breaks stored by updateLayout for index 9.
          textLayout.setLines(wrappedLines[9], lineCounts[9]);
          TextWrapper.drawText(g, 4, quoteX, bounds.height, null, draft.quotedText, Fonts.fonts, 0, 0, 0, textLayout);
          // Restores the clip saved at the start so the list and tray are drawn unclipped.
          g.setClip(clipRect.x, clipRect.y, clipRect.width, clipRect.height);
        }
        list.handleEvent(108, 0, 0, 0, g, null, null);
        ThemeImages.drawTray(g, bounds.width);
        super.handleEvent(type, x, y, modifiers, item, extra, extra2);
        return 0;

      case 301:
        bounds.width = x;
        bounds.height = y;
        // The label column is as wide as the widest header label plus 8 pixels; for a 40-pixel
        // widest label fields start at x 48.
        int maxLabelW = 0;
        for (int i = 0; i < EmailFieldConstants.headerLabels.length; i++) {
          maxLabelW = Math.max(maxLabelW, Fonts.smallFont.stringWidth(EmailFieldConstants.headerLabels[i]));
        }
        maxLabelW += 8;
        int availWidth = bounds.width;
        int pad;
        // Pointer devices reserve 7 pixels instead of 3; for width 240 with pointer and x 48 the
        // fields get 240 - 48 - 7 - 8 = 177.
        if (((Canvas) owner).hasPointerEvents()) {
          pad = 7;
        } else {
          pad = 3;
        }
        availWidth = availWidth - maxLabelW - pad - 8;
        list.items[0].bounds.x = maxLabelW;
        list.items[0].bounds.width = availWidth;
        list.items[1].bounds.x = maxLabelW;
        list.items[1].bounds.width = availWidth;
        list.items[2].bounds.x = maxLabelW;
        list.items[2].bounds.width = availWidth;
        list.items[3].bounds.x = maxLabelW;
        list.items[3].bounds.width = availWidth;
        list.items[4].bounds.x = maxLabelW;
        list.items[4].bounds.width = availWidth;
        list.items[5].bounds.x = maxLabelW;
        list.items[5].bounds.width = availWidth;
        list.items[6].bounds.x = maxLabelW;
        list.items[6].bounds.width = availWidth;
        // Row 7 keeps the 14-pixel width given when the rows were built.
        list.items[7].bounds.x = maxLabelW;
        list.items[8].bounds.x = 4;
        // The body row spans the full width from x 4 without a label column.
        list.items[8].bounds.width = bounds.width - pad - 8;
        // Must run after the widths above, since wrapping reads row 0's and row 8's widths.
        updateLayout();
        int screenH = owner.contentSize.height;
        list.bounds.y = Fonts.fontHeight + 20 + 8;
        list.handleEvent(301, bounds.width, screenH - list.bounds.y, 0, null, null, null);
        // Keeps a selected row past row 1 in view after the resize by scrolling to 4 pixels above
        // it.
        if (list.selectedIndex > 1) {
          list.handleEvent(0x100507, list.items[list.selectedIndex].bounds.y - 4, 0, 0, null, null, null);
        }
        return 0;

      // draws one header field row
      case 0x100502:
        Painter g2 = (Painter) item;
        ClipRect clipRect2 = (ClipRect) extra;
        ListItem listItem = (ListItem) extra2;
        g2.setColor(0x444444);
        g2.setFont(Fonts.smallFont);
        switch (x) {
          // For the body row y indexes the separator colour, and y 1 also draws a frame.
          case 8:
            g2.setColor(EmailFieldConstants.colors[y]);
            g2.drawRect(0, clipRect2.y - 6, bounds.width, 1);
            if (y == 1) {
              BorderPainter.drawFrame(g2, 1, clipRect2, true);
            }
            break;
          // The checkbox and label only appear for replies and forwards; the label sits 7 pixels
          // right of the box.
          case 7:
            if (draft.kind != 0) {
              if (draft.includeQuote) {
                g2.drawImage(Fonts.checkImage, clipRect2.x, clipRect2.y, 20);
              }
              g2.drawText("Include original", clipRect2.x + clipRect2.width + 7, clipRect2.y);
            }
            break;
          case 9:
            break;
          default:
            g2.setFont(Fonts.smallFont);
            g2.drawText(EmailFieldConstants.headerLabels[x], 3, clipRect2.y + 1);
            break;
        }
        // Every row but the toggle draws its own background through the list item, then its text.
        if (x != 7) {
          listItem.handleEvent(0x100508, 0, 0, 0, g2, clipRect2, null);
          g2.setFont(Fonts.smallFont);
          // Priority and attachments show a single fitted line; the attachments row leaves 18
          // pixels on the right.
          if (x != 5 && x != 6) {
            textLayout.setLines(wrappedLines[x], lineCounts[x]);
            TextWrapper.drawText(g2, clipRect2.x + 4, clipRect2.y + 1, bounds.height, null, getFieldText(x), Fonts.fonts, 0, 0, 0, textLayout);
          } else {
            int textW = x == 6 ? 18 : 0;
            g2.drawFittedText(getFieldText(x), clipRect2.x + 4, clipRect2.y + 2, clipRect2.width - textW);
          }
        }
        return 0;

      // a field was activated: open its editor
      case 0x100506: {
        EditScreen editor;
        switch (x) {
          // The toggle flips without an editor and marks the draft modified.
          case 7: {
            draft.modified = true;
            draft.includeQuote = !draft.includeQuote;
            return 0;
          }
          case 4: {
            editor = new EditScreen(owner);
            // Subject and body use text editors with limit values 0 and 999; their results return
            // as 0x100802 with the same row index.
            editor.startLimitedTextEdit(this, x, EmailFieldConstants.headerLabels[x], draft.subject, 0, 999);
            break;
          }
          case 6: {
            // The attachments row hands control to owner10 instead of opening an editor here.
            owner10.handleEvent(0x10B006, 2001, 0, 0, null, null, null);
            return 0;
          }
          case 0: {
            editor = new EditScreen(owner);
            // From is chosen from the login's addresses, with the current address passed in.
            editor.startChoiceEdit(this, x, EmailFieldConstants.headerLabels[x], options.addresses, 0, draft.fromAddress);
            break;
          }
          case 5: {
            editor = new EditScreen(owner);
            // Priority is chosen from the priority levels, starting at the current importance.
            editor.startChoiceEdit(this, x, EmailFieldConstants.headerLabels[x], PresenceConstants.priorityLevels, draft.importance, null);
            break;
          }
          case 8: {
            editor = new EditScreen(owner);
            editor.startLimitedTextEdit(this, x, "Message", draft.body, 0, 999);
            break;
          }
          default:
            // Rows 1 to 3 and any other index ask owner10 to edit the field mapped by
            // fieldIndices.
            owner10.handleEvent(0x10B006, 1002, EmailFieldConstants.fieldIndices[x], 0, null, null, null);
            return 0;
        }
        // Only the editor cases reach this line; the owner is asked to show the editor.
        owner.handleEvent(203, 0, 0, 0, editor, null, null);
        break;
      }

      // editor result for a field
      case 0x100802:
        draft.modified = true;
        switch (x) {
          case 0: {
            // For choice rows y is the chosen index into the same array the editor was given.
            draft.fromAddress = options.addresses[y];
            break;
          }
          case 4: {
            draft.subject = (String) item;
            break;
          }
          case 5: {
            draft.priorityLabel = PresenceConstants.priorityLevels[y];
            draft.importance = y;
            break;
          }
          case 8: {
            draft.body = (String) item;
            break;
          }
        }
        // Any edit re-wraps all fields and scrolls to 4 pixels above the edited row.
        updateLayout();
        list.handleEvent(0x100507, list.items[x].bounds.y - 4, 0, 0, null, null, null);
        break;

      case 0x10B003:
        switch (x) {
          case 100: {
            // A modification since the last send attempt re-arms both prompts; the body prompt
            // only for new mail (kind 0).
            if (draft.modified) {
              askNoSubject = true;
              askNoMessage = draft.kind == 0;
            }
            // Clearing the flag here keeps the re-entries from commands 104 and 105 from re-arming
            // the prompt they just dismissed.
            draft.modified = false;
            // Checks run in order: no address at all, then empty body, then empty subject; each
            // stops the send and shows a dialog.
            if ("".equals(draft.toLine) && "".equals(draft.ccLine) && "".equals(draft.bccLine)) {
              pushOverlay(DialogFactory.createDialog(owner, 2, 3, this, "Need at least one address"));
              return 0;
            }
            if (askNoMessage && "".equals(draft.body)) {
              pushOverlay(DialogFactory.createDialog(owner, 2, 3, 104, 0, this, null, "Send without message?"));
              return 0;
            }
            if (askNoSubject && "".equals(draft.subject)) {
              pushOverlay(DialogFactory.createDialog(owner, 2, 3, 105, 0, this, null, "Send without subject?"));
              return 0;
            }
            // A save failure is only printed; the send still goes ahead.
            try {
              ContactStore2.getInstance().save(draft);
            } catch (IOException ex) {
              ex.printStackTrace();
            }
            owner10.trySend(0);
            return 0;
          }
          case 103: {
            // Back leaves at once when the draft was saved and not changed since.
            if (!draft.modified && draftSaved) {
              owner10.handleEvent(0x10B006, 3001, 0, 0, null, null, null);
              return 0;
            }
            // With auto-save on, Back behaves like Save to draft.
            if (draft.autoSaveDraft) {
              handleEvent(0x10B003, 101, 0, 0, draft, null, null);
              return 0;
            }
            // An empty draft is dropped without asking.
            if (draft.isEmpty()) {
              owner10.handleEvent(0x10B006, 3001, 0, 0, null, null, null);
              return 0;
            }
            // The dialog answers with 101 to save and 106 to discard.
            pushOverlay(DialogFactory.createDialog(owner, 1, 3, 101, 106, this, null, "Save message to Draft?"));
            return 0;
          }
          case 101: {
            // Saving sends the draft to owner10 with x 3002, then leaves with 3001.
            owner10.handleEvent(0x10B006, 3002, 0, 0, draft, null, null);
            owner10.handleEvent(0x10B006, 3001, 0, 0, null, null, null);
            return 0;
          }
          case 104: {
            // Confirming sends without a body; the send restarts with only the remaining checks.
            askNoMessage = false;
            handleEvent(0x10B003, 100, 0, 0, null, null, null);
            return 0;
          }
          case 105: {
            askNoSubject = false;
            handleEvent(0x10B003, 100, 0, 0, null, null, null);
            return 0;
          }
          // Discarding leaves without saving.
          case 106: {
            owner10.handleEvent(0x10B006, 3001, 0, 0, null, null, null);
            return 0;
          }
        }
        break;

      case 0x10B006:
        switch (x) {
          case 4002: {
            draftSaved = true;
            break;
          }
          case 4001: {
            MailMessage message = (MailMessage) item;
            draft = message;
            // Rebuilds all nine rows for the new message. Row 7 (include original) is hidden for
            // new mail (kind 0).
            list.setItems(new ListItem[9]);
            list.items[0] = new ListItem(0, 1, 0, 0, 0, 0, 1);
            list.items[1] = new ListItem(1, 0, 0, 0, 0, 0, 1);
            list.items[2] = new ListItem(2, 0, 0, 0, 0, 0, 1);
            list.items[3] = new ListItem(3, 0, 0, 0, 0, 0, 1);
            list.items[4] = new ListItem(4, 0, 0, 0, 0, 0, 1);
            list.items[5] = new ListItem(5, 1, 0, 0, 0, 0, 1);
            list.items[6] = new ListItem(6, 1, 0, 0, 0, 0, 1);
            list.items[7] = new ListItem(7, 0, 0, 0, 14, 14, 1);
            list.items[7].visible = draft.kind != 0;
            list.items[8] = new ListItem(8, -2, 4, 0, 0, 0, 2);
            // Replies select the body row; forwards, new mail and kind 4 select row 1. Any other
            // kind keeps the previous title and selection.
            switch (draft.kind) {
              case 1:
              case 2:
                title = "Quick Reply";
                list.selectedIndex = 8;
                break;
              case 3:
                title = "Quick Forward";
                list.selectedIndex = 1;
                break;
              case 0:
                title = "Quick Compose";
                list.selectedIndex = 1;
                break;
              case 4:
                list.selectedIndex = 1;
                title = "Draft?";
                break;
            }
            break;
          }
        }
        return 0;

      default:
        return super.handleEvent(type, x, y, modifiers, item, extra, extra2);
    }
    return 0;
  }

  final void updateLayout() {
    // Fields wrap to row 0's width minus 4 until field 4 is wrapped; fields after it in
    // visibleFields use the body row's width.
    int contentWidth = list.items[0].bounds.width - 4;
    for (int i = 0; i < EmailFieldConstants.visibleFields.length; i++) {
      // The maximum line count passed is Integer.MAX_VALUE, so text is never cut.
      textLayout = TextWrapper.wrapText(null, getFieldText(EmailFieldConstants.visibleFields[i]), contentWidth, 2147483647, wrappedLines[EmailFieldConstants.visibleFields[i]], textLayout);
      wrappedLines[EmailFieldConstants.visibleFields[i]] = textLayout.lineEnds;
      lineCounts[EmailFieldConstants.visibleFields[i]] = textLayout.lineCount;
      if (EmailFieldConstants.visibleFields[i] == 4) {
        contentWidth = list.items[8].bounds.width - 4;
      }
    }
    int padding = 10;
    int lineHeight = Fonts.smallFont.getHeight();
    for (int i = 0; i < list.items.length; i++) {
      // Rows stack from y 10: with lineHeight 12 a one-line row 0 is 17 tall, so row 1 starts at
      // 32. An empty field still gets one line.
      list.items[i].bounds.y = padding;
      list.items[i].bounds.height = lineCounts[i] == 0 ? lineHeight : lineCounts[i] * lineHeight;
      list.items[i].bounds.height += 5;
      // Row 7 is 14 tall with a 24-pixel gap for replies and forwards, and 0 tall with a 5-pixel
      // gap for new mail.
      if (i == 7) {
        if (draft.kind != 0) {
          list.items[i].bounds.height = 14;
          padding += 24;
        } else {
          list.items[i].bounds.height = 0;
          padding += 5;
        }
      } else {
        padding += list.items[i].bounds.height + 5;
      }
    }
    // The scroll height covers the body row plus the quoted lines, the label bar above them and 10
    // pixels of margin.
    list.contentHeight = list.items[8].bounds.y;
    list.contentHeight += list.items[8].bounds.height;
    list.contentHeight += lineCounts[9] * lineHeight + lineHeight + 10;
    ((Canvas) owner).repaint();
  }

  /**
   * Maps a row index (or 9 for the quote) to the draft's text; row 7 and unknown indices give "".
   */
  private String getFieldText(int fieldIdx) {
    switch (fieldIdx) {
      case 1: return draft.toLine;
      case 2: return draft.ccLine;
      case 3: return draft.bccLine;
      case 4: return draft.subject;
      case 5: return draft.priorityLabel;
      case 8: return draft.body;
      case 9: return draft.quotedText;
      case 0: return draft.fromAddress;
      case 6: return draft.attachmentSummary;
      default: return "";
    }
  }
}
