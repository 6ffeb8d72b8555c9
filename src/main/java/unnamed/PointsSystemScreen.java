/*
 * Shows a points account screen: balance and expiry labels in a form, plus an Options menu for
 * top-up, voucher purchase, transfer and history. Construction posts a type-1 message back to
 * itself, which starts a request through the ext.request handler. The type-2 reply string is split
 * into balance and expiry, saved under accpts.point and copied into any top-up or transfer screen
 * opened from here. Menu commands arrive as source 1093635 and painting as source 108.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public final class PointsSystemScreen extends LayeredScreen {
    private AppMidlet midlet;
    /**
     * Indexes 1 and 2 are rewritten when the balance reply arrives; indexes 3 and 4 carry the
     * command ids 1000 and 1001.
     */
    private TextItem[] labels;
    /**
     * Kept after opening so a later balance reply can refresh its balance labels; null until
     * Top-up is chosen.
     */
    private VoucherScreen topUpScreen;
    private TransferScreen transferScreen;

    public PointsSystemScreen(MainCanvas context, AppMidlet owner) {
        super(context);
        this.midlet = owner;
        this.labels = new TextItem[]{new TextItem("", 13), new TextItem("Points Balance: Updating", 13), new TextItem("Account Expiry: Updating", 13), new TextItem("Top-up", 1000, 6), new TextItem("Buy Voucher", 1001, 7)};
        this.background = new FormCanvas(context, this, new Preferences(), this.labels);
        // Places the form under the header band, at the same 20 + font height + 8 offset where the
        // title box starts when painting.
        this.background.bounds.y = 20 + Fonts.fontHeight + 8;
        this.background.data = new MenuState(this, 3, "", 0, "Back", 1002, new MenuItem("Options", new MenuItem[]{new MenuItem("Top-up", 1000), new MenuItem("Buy Voucher", 1001), new MenuItem("Transfer Point", 1003), new MenuItem("Point History", 1004)}, (byte) 0), 1);
        this.background.data.commandMode = 0;
        // ask for the current balance as soon as the screen exists
        AppMidlet2.getInstance().handle(new Message3(this, 1093638, 1, 0, 0, null, null, null));
    }

    public final int handleEvent(int sourceId, int type, int p1, int p2, Object data, Object source, Object userData) {
        switch (sourceId) {
            case 108:
                Painter painter = (Painter) data;
                ThemeImages.drawTray(painter, this.bounds.width);
                // The box runs from the header bottom down to the content height, so its height is
                // the content height minus that offset.
                painter.drawTitledBox("Points System", new ClipRect(0, 20 + Fonts.fontHeight + 8, this.bounds.width, this.owner.contentSize.height - (20 + Fonts.fontHeight + 8)), true);
                // super draws after the frame, so the frame lies underneath.
                super.handleEvent(sourceId, type, p1, p2, data, source, userData);
                return 0;
            case 1093635:
                switch (type) {
                    case 1000:
                        // Stored in the field so a balance reply can update its labels.
                        this.topUpScreen = new VoucherScreen(this.owner, this.midlet);
                        this.owner.handleEvent(202, 0, 0, 0, this.topUpScreen, null, null);
                        return 0;
                    case 1001:
                        String str = new StringBuffer().append("http://").append(Resources2.getProperty("client3.url.econn")).toString();
                        this.midlet.handleEvent(1093638, 32, 0, 0, str, null, null);
                        return 0;
                    case 1002:
                        // Back sends the same type 2, p1 1 message that the reminder list uses for
                        // its own Back.
                        this.midlet.handleEvent(1093638, 2, 1, 0, null, null, null);
                        return 0;
                    case 1003:
                        this.transferScreen = new TransferScreen(this.owner, this.midlet);
                        this.owner.handleEvent(202, 0, 0, 0, this.transferScreen, null, null);
                        return 0;
                    case 1004:
                        // The history screen is not kept, so balance replies don't touch it.
                        this.owner.handleEvent(202, 0, 0, 0, new PointHistoryScreen(this.owner, this.midlet), null, null);
                        return 0;
                    default:
                        return 0;
                }
            case 1093638:
                switch (type) {
                    case 1:
                        MediaRequestHandler mediaRequestHandler = (MediaRequestHandler) Resources2.getObject("ext.request");
                        // Passes this screen and 2; the type-2 branch below is where the reply
                        // string is parsed.
                        mediaRequestHandler.createDocument(this, 2, "point", "2");
                        return 0;
                    case 2:
                        // reply has the form "balance|expiry"
                        String str2 = (String) data;
                        // 124 is the '|' character. Only the first '|' splits: for "250|soon" the
                        // balance is "250" and the expiry is "soon". A null or '|'-less reply
                        // leaves both labels unchanged.
                        if (str2 != null && str2.indexOf(124) >= 0) {
                            int index = str2.indexOf(124);
                            String substring = str2.substring(0, index);
                            String substring2 = str2.substring(index + 1);
                            this.labels[1].label = Resources2.format("Points Balance: {0} points", substring);
                            this.labels[2].label = Resources2.format("Account Expiry: {0}", substring2);
                            Resources2.setProperty("accpts.point", substring);
                        }
                        // Runs even when the reply didn't parse, so the sub-screens then show the
                        // last saved balance.
                        if (this.topUpScreen != null) {
                            VoucherScreen voucherScreen = this.topUpScreen;
                            String property = Resources2.getProperty("accpts.point");
                            voucherScreen.confirmForm.items[1].label = Resources2.format("Points Balance: {0} points", property);
                            // Both forms of the sub-screen share one label string.
                            voucherScreen.voucherForm.items[1].label = voucherScreen.confirmForm.items[1].label;
                        }
                        if (this.transferScreen != null) {
                            TransferScreen transferScreen = this.transferScreen;
                            String property2 = Resources2.getProperty("accpts.point");
                            transferScreen.confirmForm.items[1].label = Resources2.format("Points Balance: {0} points", property2);
                            transferScreen.transferForm.items[1].label = transferScreen.confirmForm.items[1].label;
                        }
                        ((FormCanvas) this.background).relayout();
                        ((Canvas) this.owner).repaint();
                        return 0;
                    default:
                        return 0;
                }
            default:
                return super.handleEvent(sourceId, type, p1, p2, data, source, userData);
        }
    }
}
