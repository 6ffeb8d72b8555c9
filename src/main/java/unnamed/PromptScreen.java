/*
 * Shows a small titled list, normally docked at the bottom of the screen, whose two rows are the
 * first two names of PresenceConstants.folderNames, with OK and Back soft keys. Resize (301) lays
 * out the embedded list and this screen's bounds, and paint (108) draws the title box, list and
 * any overlay. This same handleEvent answers the row count, height and row drawing. OK reports the
 * selection to the handler as event 1093638 with code 901; Back sends code 504.
 */
package unnamed;

public final class PromptScreen extends LayeredScreen {

    private final static String labels[] = PresenceConstants.folderNames;
    private Navigator handler;
    /** The dialog's title. */
    private String title;
    private ScrollList listForm;
    /**
     * Rows the docked list shows; -1 instead fills the screen below the title and adds the tray.
     */
    public int visibleRows = 2;

    public PromptScreen(final MainCanvas mainCanvas, final Navigator handler, final String title) {
        super(mainCanvas);
        this.title = title;
        this.handler = handler;
        this.listForm = new ScrollList(mainCanvas);
        this.listForm.handleEvent(1049601, 0, 0, 0, this, null, null);
        // Soft-key ids 1 (OK) and 2 (Back) return as arg1 of event 1093635.
        this.data = new MenuState(this, 3, LanguagePack.okText, 1,
                "Back", 2, null, 1);
        super.background = listForm;
    }

    public final int handleEvent(int eventType, int arg1, int arg2, int globalX, Object data, Object extra, Object keys) {
        switch (eventType) {
            case 301: {
                bounds.width = arg1;
                bounds.height = super.owner.contentSize.height;
                ClipRect bounds = new ClipRect(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
                if (this.title != null) {
                    bounds.y += Fonts.fontHeight + 8;
                    bounds.height -= Fonts.fontHeight + 8;
                }

                if (visibleRows != -1) {
                    // Row height comes from this screen's own 1049604 case.
                    int itemHeight = handleEvent(1049604, 0, 0, 0, null, null, null);
                    bounds.height = (itemHeight * this.visibleRows) + 1;
                    // Docks the list to the bottom: with a 14-pixel font a row is 18, two rows
                    // make 37, and 320 of content puts the list at y 282.
                    bounds.y = super.owner.contentSize.height - bounds.height - 1;
                    this.bounds.y = bounds.y;
                    this.bounds.height = super.owner.contentSize.height - this.bounds.y;
                } else {
                    // Full-height mode keeps a 20-pixel margin above the list.
                    bounds.y += 20;
                    bounds.height -= 20;
                }
                // The screen's own bounds begin one title strip (font height plus 5) above the
                // list and run to the bottom; in the example, 282 minus 19 gives 263 and a height
                // of 57.
                this.bounds.y = bounds.y - Fonts.fontHeight - 2 - 3;
                this.bounds.height = super.owner.contentSize.height - this.bounds.y;
                this.listForm.bounds.x = bounds.x;
                this.listForm.bounds.y = bounds.y;
                this.listForm.handleEvent(301, bounds.width, bounds.height, 0, null, null, null);
                // Any pushed overlay is resized along with the list.
                if (super.overlay != null) {
                    super.overlay.handleEvent(eventType, arg1, arg2, globalX, data, extra, keys);
                }
                break;
            }

            case 108: {
                final Painter painter = (Painter) data;

                painter.setColor(0);
                painter.drawTitledBox(this.title, this.listForm.bounds, true);
                this.listForm.handleEvent(eventType, arg1, arg2, globalX, data, extra, keys);
                if (this.visibleRows == -1) {
                    ThemeImages.drawTray(painter, this.bounds.width);
                }
                if (super.overlay != null) {
                    super.overlay.handleEvent(eventType, arg1, arg2, globalX, data, extra, keys);
                }
            }
            break;

            case 1049606: {
                final Painter painter = (Painter) data;
                final ClipRect bounds = (ClipRect) extra;

                painter.setColor(0);
                painter.setFont(Fonts.smallFont);
                // Labels are vertically centred in the row and clipped to its width.
                painter.drawFittedText(labels[arg1], bounds.x + 3, bounds.y + ((bounds.height - Fonts.fontHeight) / 2), bounds.width - 3, 0);
            }
            break;

            case 1093635:
                switch (arg1) {
                    case 1: {
                        try {
                            // The selected row index goes to the handler as arg2 with code 901.
                            this.handler.handleEvent(1093638, 901, this.listForm.selectedIndex, 0, null, null, null);
                        } catch (final SecurityException _ex) {
                            // A SecurityException raised by the handler is shown as a dialog over
                            // this screen instead of propagating.
                            super.pushOverlay(DialogFactory.createDialog(super.owner, 2, 1, this, "Permission revoked"));
                        }
                        break;
                    }

                    case 2:
                        this.handler.handleEvent(1093638, 504, 0, 0, null, null, null);
                        break;

                    default:
                        break;
                }
                break;

            case 1093638:
                switch (arg1) {
                    case 1:
                        this.listForm.handleEvent(1049609, 0, 0, 0, null, null, null);
                        break;
                }
                break;

            case 1049603:
                return 2;

            case 1049604:
                return Math.max(Fonts.fontHeight + 4, 16);

            case 1049605:
                DialogFactory.paintItemFrame(data, extra, 13430527);
                break;

            default:
                return super.handleEvent(eventType, arg1, arg2, globalX, data, extra, keys);
        }
        return 0;
    }
}
