/*
 * Redeems a voucher PIN for points in two steps. Submit sends a check (operation 2, type V) with
 * the code from field 51001, and a successful code 2 reply fills the confirmation form and makes
 * it the visible screen. Confirm then sends the top-up (operation 3, type T) with the same code.
 * Both requests go through the AccountsHandler registered as "handler.accpts" and open a progress
 * dialog whose id is kept in progressId. In replies to event 1093638, paramInt3 0 means success,
 * and otherwise paramObject1 holds the message to show.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public final class VoucherScreen extends LayeredScreen
{
  FormCanvas voucherForm;
  FormCanvas confirmForm;
  private Preferences formData;
  private int progressId;

  public VoucherScreen(MainCanvas paramMainCanvas, AppMidlet paramAppMidlet)
  {
    super(paramMainCanvas);
    this.midlet = paramAppMidlet;
    String str2;
    // Unlike TransferScreen, the raw property string is shown as is, without parsing it to a
    // number.
    String str1 = !AppUtils2.isNotEmpty(str2 = Resources2.getProperty("accpts.point")) ? "Points Balance: Updating" : Resources2.format("Points Balance: {0} points", String.valueOf(str2));

    TextItem[] voucherItems = new TextItem[] { new TextItem("", 13), new TextItem(str1, 13), new TextItem("Voucher Code", 51001, 0), new TextItem("Submit", 1000, 7) };

    this.formData = new Preferences();
    this.voucherForm = new FormCanvas(paramMainCanvas, this, this.formData, voucherItems);

    ((Screen)this.voucherForm).bounds.y = (20 + Fonts.fontHeight + 8);
    ((Screen)this.voucherForm).data = new MenuState(this, 3, "Submit", 1000, "Back", 1002, null, 1);

    ((Screen)this.voucherForm).data.commandMode = 0;

    TextItem[] confirmItems = new TextItem[] { new TextItem("", 13), new TextItem(str1, 13), new TextItem("Voucher Code: ", 13), new TextItem("Voucher Points: ", 13), new TextItem("New Points Balance: ", 13), new TextItem("New Account Expiry: ", 13), new TextItem("Confirm", 1005, 6), new TextItem("Cancel", 1006, 7) };

    this.confirmForm = new FormCanvas(paramMainCanvas, this, new Preferences(), confirmItems);

    ((Screen)this.confirmForm).bounds.y = (20 + Fonts.fontHeight + 8);
    ((Screen)this.confirmForm).data = new MenuState(this, 3, "Confirm", 1005, "Back", 1002, null, 1);

    ((Screen)this.confirmForm).data.commandMode = 0;
    this.background = this.voucherForm;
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
            // Because switch cases share one scope, str2 declared here is reused by case 1005.
            String str2 = this.formData.getStringOr(51001, "");
            AccountsHandler localAccountsHandler2;
            (localAccountsHandler2 = (AccountsHandler)Resources2.getObject("handler.accpts")).sendControl(this, 2, "V", str2, null, null);
            this.progressId = pushOverlay(DialogFactory.createDialog(super.owner, 2, 2, 0, 1002, this, "Please wait while we are checking your voucher PIN code."));

            break;
          case 1005:
            str2 = this.formData.getStringOr(51001, "");
            AccountsHandler localAccountsHandler1;
            (localAccountsHandler1 = (AccountsHandler)Resources2.getObject("handler.accpts")).sendControl(this, 3, "T", str2, null, null);
            this.progressId = pushOverlay(DialogFactory.createDialog(super.owner, 2, 2, 0, 1002, this, "Please wait while we are submitting your voucher PIN code."));

            break;
          case 1002:
            this.midlet.handleEvent(1093638, 2, 20, 0, null, null, null);
        }
        break;
      case 1093638:
        switch (paramInt2)
        {
          case 2:
            String str1 = (String)paramObject1;
            String str3 = (String)paramObject2;
            String str4 = (String)paramObject3;
            // The progress dialog is closed first, so the result dialog or form replaces it.
            handleEvent(8193, this.progressId, 0, 0, null, null, null);
            if (paramInt3 == 0)
            {
              // Each label is rebuilt from its fixed prefix, so a second check overwrites the text
              // rather than appending to it. paramInt4 carries the voucher points, paramObject2
              // the new balance and paramObject3 the expiry.
              this.confirmForm.items[2].label = ("Voucher Code: " + this.formData.getStringOr(51001, ""));
              this.confirmForm.items[3].label = ("Voucher Points: " + paramInt4);
              this.confirmForm.items[4].label = ("New Points Balance: " + str3);
              // An empty expiry hides row 5 instead of showing the bare prefix.
              if (AppUtils2.isNotEmpty(str4)) {
                this.confirmForm.items[5].label = ("New Account Expiry: " + str4);
              }
              else {
                this.confirmForm.cells[5].visible = false;
              }
              // Making confirmForm the background and sending event 301 with the screen size sizes
              // it before relayout places its items. Its menu's Confirm issues 1005.
              this.background = this.confirmForm;
              handleEvent(301, this.bounds.width, this.bounds.height, 0, null, null, null);

              this.confirmForm.relayout();
            }
            else
            {
              pushOverlay(DialogFactory.createDialog(super.owner, 2, 1, 0, 0, this, str1));
            }

            ((Canvas)super.owner).repaint();
            break;
          case 3:
            if (paramInt3 == 0)
            {
              // Success marks the history store monotonic, so PointHistoryScreen flushes it when
              // it is next built.
              pushOverlay(DialogFactory.createDialog(super.owner, 2, 1, 1002, 0, this, "Top-up successful"));

              ItemStore localItemStore = (ItemStore)Resources2.getObject("service.ctq");
              localItemStore.monotonic = true;
            }
            else {
              // On failure the confirmation form stays in place, and the reply text is shown over
              // it.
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
