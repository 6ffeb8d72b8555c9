/*
 * Lets the user transfer points to another ID. A form collects the destination (field 51002) and
 * the amount (field 51003), a dialog restates both, and the request goes through the
 * AccountsHandler registered as "handler.accpts". Replies arrive as event 1093638, with paramInt3
 * 0 meaning success and paramObject1 holding the text shown otherwise. A successful code 3 reply
 * marks the history store monotonic, so PointHistoryScreen flushes it when next built. Command
 * 1002 sends the midlet the same event PointHistoryScreen's Back uses.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public final class TransferScreen extends LayeredScreen
{
  FormCanvas transferForm;
  FormCanvas confirmForm;
  private Preferences formData;
  private int progressId;

  public TransferScreen(MainCanvas paramMainCanvas, AppMidlet paramAppMidlet)
  {
    super(paramMainCanvas);
    this.midlet = paramAppMidlet;

    // AppUtils2.parseInt falls back to 0 for the balance, and an empty accpts.point property makes
    // the label read Updating. The parsed balance is also passed as the amount field's last
    // argument.
    int i = AppUtils2.parseInt(Resources2.getProperty("accpts.point"), 0);
    String str2;
    String str1 = !AppUtils2.isNotEmpty(str2 = Resources2.getProperty("accpts.point")) ? "Points Balance: Updating" : Resources2.format("Points Balance: {0} points", String.valueOf(i));

    TextItem[] transferItems = new TextItem[] { new TextItem("", 13), new TextItem(str1, 13), new TextItem("Destination ID", 51002, 0, 2, 0, 0), new TextItem("Point Amount To Transfer*", 51003, 0, 2, 20, 1, 0, i), new TextItem("*Max up to your balance", 13), new TextItem("Submit", 1000, 7) };

    this.formData = new Preferences();
    this.transferForm = new FormCanvas(paramMainCanvas, this, this.formData, transferItems);

    ((Screen)this.transferForm).bounds.y = (20 + Fonts.fontHeight + 8);
    ((Screen)this.transferForm).data = new MenuState(this, 3, "Submit", 1000, "Back", 1002, null, 1);

    ((Screen)this.transferForm).data.commandMode = 0;

    TextItem[] confirmItems = new TextItem[] { new TextItem("", 13), new TextItem(str1, 13), new TextItem("Voucher Code: ", 13), new TextItem("Voucher Points: ", 13), new TextItem("New Points Balance: ", 13), new TextItem("New Account Expiry: ", 13), new TextItem("Confirm", 1005, 6), new TextItem("Cancel", 1006, 7) };

    this.confirmForm = new FormCanvas(paramMainCanvas, this, new Preferences(), confirmItems);

    ((Screen)this.confirmForm).bounds.y = (20 + Fonts.fontHeight + 8);
    ((Screen)this.confirmForm).data = new MenuState(this, 3, "Submit", 1000, "Back", 1002, null, 1);

    ((Screen)this.confirmForm).data.commandMode = 0;
    this.background = this.transferForm;
  }

  public final int handleEvent(int paramInt1, int paramInt2, int paramInt3, int paramInt4, Object paramObject1, Object paramObject2, Object paramObject3)
  {
    switch (paramInt1)
    {
      case 108:
        ThemeImages.drawTray((Painter)paramObject1, this.bounds.width);
        ((Painter)paramObject1).drawTitledBox("Points System", new ClipRect(0, 20 + Fonts.fontHeight + 8, this.bounds.width, super.owner.contentSize.height - (20 + Fonts.fontHeight + 8)), true);
        super.handleEvent(paramInt1, paramInt2, paramInt3, paramInt4, paramObject1, paramObject2, paramObject3);
        break;
      case 1093635:
        switch (paramInt2)
        {
          case 1000:
            // Submit only opens a dialog carrying command 1005, so nothing is sent until that
            // command arrives. For example, amount 50 and ID 123 read "transfer 50 to 123".
            pushOverlay(DialogFactory.createDialog(super.owner, 2, 3, 1005, 0, this, Resources2.format("You are going to transfer {0} to {1}, which will be deducted from your point balance. Confirm to proceed", this.formData.getStringOr(51003, ""), this.formData.getStringOr(51002, ""))));
            break;
          case 1005:
            String str1 = this.formData.getStringOr(51002, "");
            String str3 = this.formData.getStringOr(51003, "");
            AccountsHandler localAccountsHandler;
            (localAccountsHandler = (AccountsHandler)Resources2.getObject("handler.accpts")).sendControl(this, 3, "O", str1, str3, null);
            // The progress dialog's id is kept so the code 2 reply can close it with event 8193.
            this.progressId = pushOverlay(DialogFactory.createDialog(super.owner, 1, 2, 0, 1002, this, "Please wait while we are transfering your point."));

            break;
          case 1002:
            this.midlet.handleEvent(1093638, 2, 20, 0, null, null, null);
        }
        break;
      case 1093638:
        switch (paramInt2)
        {
          case 2:
            String str2 = (String)paramObject1;
            // Event 8193 with the stored id closes the progress dialog before the next dialog is
            // pushed.
            handleEvent(8193, this.progressId, 0, 0, null, null, null);
            if (paramInt3 == 0)
            {
              pushOverlay(DialogFactory.createDialog(super.owner, 2, 3, 1005, 0, this, Resources2.format("You are going to transfer {0} to {1}, which will be deducted from your point balance. Confirm to proceed", this.formData.getStringOr(51003, ""), this.formData.getStringOr(51002, ""))));
            }
            else {
              pushOverlay(DialogFactory.createDialog(super.owner, 2, 1, 0, 0, this, str2));
            }

            ((Canvas)super.owner).repaint();
            break;
          case 3:
            if (paramInt3 == 0)
            {
              pushOverlay(DialogFactory.createDialog(super.owner, 2, 1, 1002, 0, this, "Transfer successful"));

              ItemStore localItemStore = (ItemStore)Resources2.getObject("service.ctq");
              // Setting monotonic makes the next PointHistoryScreen flush the store after loading.
              localItemStore.monotonic = true;
            }
            else {
              pushOverlay(DialogFactory.createDialog(super.owner, 2, 1, 0, 0, this, (String)paramObject1));
            }

            ((Canvas)super.owner).repaint();
        }
        break;
      default:
        return super.handleEvent(paramInt1, paramInt2, paramInt3, paramInt4, paramObject1, paramObject2, paramObject3);
    }

    return 0;
  }

  private AppMidlet midlet;
}
