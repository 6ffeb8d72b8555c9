/*
 * Shows a block of word-wrapped text in a captioned panel pinned to the bottom of the owner's
 * content area. The layout event stores the panel size and rewraps the text to fit the width. The
 * paint event sizes the panel from the wrapped line count. It then draws the text either plainly
 * or, when option spans were supplied, through the span-aware drawer. Both constructors reject a
 * null text and build the panel's MenuState. The second constructor discards its options argument
 * and sets command mode 3.
 */
package unnamed;

public final class FooterText extends ForwardingPanel {
  private String caption;
  private String text;
  /**
   * Holds the result of the last wrap. The constructors seed it with an empty TextWrapper because
   * layout reads its lineEnds before the first wrap.
   */
  private TextWrapper textLayout;
  private Event[] options;

  public FooterText(MainCanvas canvas, int value, String okLabel, int okEvent, String cancelLabel, int cancelEvent, Navigator target, String caption, String text, Object payload, Event[] options) {
    super(canvas, target, payload);
    this.caption = caption;
    // Text is rejected here because layout and paint wrap and draw it with no null checks.
    if (text == null) throw new RuntimeException();
    this.text = text;
    this.options = options;
    this.textLayout = new TextWrapper();
    this.data = new MenuState(this, value, okLabel, okEvent, cancelLabel, cancelEvent, null, 2);
  }

  public FooterText(MainCanvas canvas, int value, String okLabel, int okEvent, String cancelLabel, int cancelEvent, String optionLabel, int optionEvent, Navigator target, String caption, String text, Object payload, Event[] options) {
    super(canvas, target, payload);
    this.caption = caption;
    if (text == null) throw new RuntimeException();
    this.text = text;
    // The options parameter is not stored, so panels built this way always paint through drawText.
    this.options = null;
    this.textLayout = new TextWrapper();
    this.data = MenuState.create(this, value, okLabel, okEvent, cancelLabel, cancelEvent, optionLabel, optionEvent, null, 2);
    this.data.commandMode = 3;
  }

  public final int handleEvent(int type, int a, int b, int c, Object p1, Object p2, Object p3) {
    switch (type) {
      case 301: // layout
        this.bounds.width = a;
        this.bounds.height = b;
        // Subtracting 10 from the width leaves room for the 4-pixel left inset used in paint.
        // Integer.MAX_VALUE puts no limit on the number of lines. The previous layout and its
        // line-end array are handed back in.
        this.textLayout = TextWrapper.wrapText(null, this.text, this.bounds.width - 10, Integer.MAX_VALUE, this.textLayout.lineEnds, this.textLayout);
        return 0;

      case 108: { // paint
        Painter painter = (Painter)p1;

        // The panel grows upward from the bottom edge. For example, 3 lines at a font height of 12
        // give 3*12+8 = 44, so the panel starts 44 pixels above the content height.
        int footerHeight = this.textLayout.lineCount * Fonts.smallFont.getHeight() + 8;
        int footerTop = this.owner.contentSize.height - footerHeight;
        painter.drawPanel(this.caption, new ClipRect(0, footerTop, this.bounds.width, footerHeight), false);
        painter.setColor(0);
        if (this.options == null) {
          TextWrapper.drawText(painter, 4, footerTop + 4, footerTop + footerHeight, null, this.text, Fonts.fonts, 0, 0, 0, this.textLayout);
        } else {
          TextWrapper.drawSpans(painter, 4, footerTop + 4, footerTop + footerHeight, null, this.text, Fonts.fonts, 0, 0, 0, this.textLayout, this.options, this.options.length);
        }
        return 0;
      }

      default:
        return super.handleEvent(type, a, b, c, p1, p2, p3);
    }
  }
}
