/*
 * Asks for a reference id, mobile id and, for some renewal types, a renewal code, and sends a
 * renewal by SMS, by HTTP or both. The renewal type comes from build property 500. The constructor
 * fills the shared values table and applies that type through updateFieldVisibility. handleEvent
 * then validates and sends: type 'M' sends only an SMS, 'A' and 'B' send an SMS and then the HTTP
 * request, and any other type sends only the HTTP request. The server reply is parsed into a
 * status and a message dialog.
 */
package unnamed;

import java.util.TimeZone;

public final class RenewForm extends LayeredScreen {

  /**
   * Form whose cell 1, the renewal code, is shown only for renewal type 'P'.
   */
  private FormCanvas form;
  /**
   * Value table keyed as the form items: 10 reference id, 1 renewal code, 17 mobile id.
   */
  private Preferences values;
  private AppMidlet listener;
  /**
   * Id of the last pushed dialog; the reply handler uses it to close the wait dialog.
   */
  private int alertId;
  /**
   * Renewal type that drives validation and the choice between SMS and HTTP.
   */
  private char renewalType;
  /**
   * SMS template from property 505, filled with reference id, mobile id and code in that order.
   */
  private String renewalTemplate;

  public RenewForm(final MainCanvas display, final AppMidlet listener) {
    super(display);
    this.listener = listener;
    
    TextItem[] items = new TextItem[4];
    items[0] = new TextItem("Reference Id*", 10, 0, 0, 999);
    items[1] = new TextItem("Renewal Code*", 1, 0, 0, 999);
    items[2] = new TextItem("Mobile ID*", 17, 0, 0, 999);
    items[3] = new TextItem("Note: Clicking on Register means you have Read & you Agree to the User License", 13);
    
    this.values = new Preferences();
    // The reference id is preset to the current time in milliseconds.
    this.values.putLong(10, System.currentTimeMillis());
    this.form = new FormCanvas(display, this, this.values, items, 1);
    this.background = this.form;
    ((Screen) this.form).data = new MenuState(this, 3, "Renew", 3, "Back", 2, null, 1);
    ((Screen) this.form).data.commandMode = 0;
    
    // Set default values.
    int tzOffset = TimeZone.getDefault().getRawOffset() / 1000;
    int numHourOff = tzOffset / 3600;
    int numMinOff = (tzOffset % 3600) / 60;
    String timeZone = AppUtils2.twoDigits(Math.abs(numHourOff)) + AppUtils2.twoDigits(Math.abs(numMinOff));
    timeZone = (tzOffset < 0 ? "-" : "+") + timeZone;
    SerializableTable buildProps = (SerializableTable) Resources2.getObject("build.prop");
    this.values.putString(12, buildProps.getString(301, "12wap"));
    this.values.putString(14, buildProps.getString(400, ""));
    this.values.putString(13, buildProps.getString(403, "12wap"));
    this.values.putString(15, timeZone);
    this.values.putInt(5, 0);
    // Preset so a hidden code field still gives "" rather than no value in the SMS and query.
    this.values.putString(1, ""); // Renewal code
    
    this.renewalTemplate = buildProps.getString(505, "");
    String noteString = buildProps.getString(407, "");
    if (AppUtils2.isNotEmpty(noteString)) {
      this.form.items[3].label = noteString;
    }

    
    // Defaults when the build properties are missing.
    if (buildProps == null) {
      buildProps = new SerializableTable();
      buildProps.putChar(402, 'H'); // Views
      buildProps.getChar(400, 'M'); // User types
      buildProps.putChar(500, 'H'); // Renewal types
    }
    
    // Only the renewal type affects this form; it defaults to 'H' when property 500 is missing.
    this.updateFieldVisibility(buildProps.getChar(402, ' '), buildProps.getChar(400, 'N'), buildProps.getChar(500, 'H'));
  }
  
  /**
   * Shows every cell, then hides the renewal code unless the type is 'P'.
   */
  private void updateFieldVisibility(final char userType, final char accountType, final char rType) {
    this.renewalType = rType;

    // Show all fields by default.
    for (int i=0; i<this.form.cells.length; i++) {
      this.form.cells[i].visible = true;
    }
    
    // The renewal code is only shown for renewal type P.
    this.form.cells[1].visible = (renewalType == 'P');
  }
  
  // Event handling ====================================================================================================
  
  public final int handleEvent(final int eventType, final int p0, final int p1, final int p2, final Object p3, final Object p4, final Object p5) {
    // Same dispatch as the registration form: paint, resize, commands in 1093635, transfer results
    // in 1093638.
    switch (eventType) {
      case 108:
        super.handleEvent(eventType, p0, p1, p2, p3, p4, p5);
        final Painter painterA = (Painter) p3;
        ThemeImages.drawTray(painterA, super.bounds.width);
        break;
      case 301:
        // Relayout only on a real size change, with the form starting 20 pixels down below the
        // tray.
        if (super.bounds.width != p0 || super.bounds.height != p1) {
          super.bounds.width = p0;
          super.bounds.height = p1;
          
          ((Screen) this.form).bounds.y = 20;
          this.form.handleEvent(301, p0, super.owner.contentSize.height - ((Screen) this.form).bounds.y, 0, null, null, null);
        }
        break;
      case 1093635:
        switch (p0) {
          case 1:
            form.handleEvent(1049861, 0, 0, 0, null, null, null);
            break;
          case 2:
            // Back notifies the listener with no account, since renewal stores none.
            this.listener.handleEvent(1093638, 2, 0, 0, null, null, null);
            break;
          case 3:
            // Check inputs
            if (renewalType != 'A' && renewalType != 'B') {
              // Types 'A' and 'B' skip this check. The others need the reference id and mobile id
              // to be non-empty; the renewal code is not checked even when shown.
              for (int i = 0; i < 3; i++) {
                if (i != 1) {
                  // skip the renewal code
                  if ("".equals(this.values.getStringOr(this.form.items[i].style, ""))) {
                    pushOverlay(DialogFactory.createDialog(super.owner, 2, 1, 0, 0, this, "One or more required field is still empty"));
                    return 0;
                  }
                }
              }
            }
            
            // Send SMS
            boolean canSendSMS = (renewalType == 'M' || renewalType == 'A' || renewalType == 'B');
            // The SMS goes to the number in property 504. If sending throws, the method returns -1
            // at once, so no HTTP request follows for 'A' or 'B'.
            if (canSendSMS) {
              String referenceId = this.values.getStringOr(10, "");
              String mobileId = this.values.getStringOr(17, "");
              String code = this.values.getStringOr(1, "");
              String SMS_TO_SERVER = Resources2.format(renewalTemplate, new Object[] {
                referenceId, mobileId, code
              });
              
              SerializableTable smsProps = (SerializableTable) Resources2.getObject("build.prop");
              try {
                SmsSender.sendSms(smsProps.getString(504, ""), SMS_TO_SERVER);
                this.alertId = this.pushOverlay(DialogFactory.createDialog(super.owner, 2, 3, 2, 0, this, "Info", "Renewal SMS is sent. You can proceed to login now."));
              } catch (final Exception e1) {
                this.alertId = this.pushOverlay(DialogFactory.createDialog(super.owner, 2, 3, 0, 0, this, "Info", "Failed to send SMS."));
                return -1;
              }
            }
            
            // Renewal type M only sends the SMS; A and B also send the request to the server.
            if (!canSendSMS || renewalType == 'A' || renewalType == 'B') {
              // Send renewal request to server
              SerializableTable urlProps = (SerializableTable) Resources2.getObject("build.prop");
              String referenceId = this.values.getString(10); // Reference ID
              String code = this.values.getString(1); // Renewal Code
              String mobileId = this.values.getString(17); // Mobile Id
              byte[] mobileIdBytes = AppUtils2.encodeString(mobileId, "UTF-8");
              // Unlike registration, the mobile id goes in as plain text, and "rt" repeats the
              // renewal type property.
              String httpStr = "ref=" + referenceId + "&" +
                               "code=" + code + "&" +
                               "id=" + mobileId + "&" +
                               "rt=" + urlProps.getString(500, "");
                 
              
              final Locator HTTPDashLocator = (Locator) Resources2.getObject("client3.locator.http");
              final String requestURL = "http://www.mailservice.example/cos/o.x?c=/pushMail/regpartner&func=testrequest&" + httpStr;
              
              
              // The request goes to the base URL from property 503 followed by "&b64=1&" and the
              // query string.
              String baseUrl = urlProps.getString(503, "");
              String fullUrl = baseUrl + "&b64=1&" + httpStr;
              Log.write("ringemail.Connection",
                        "sending renewal to url => [" + fullUrl + "]", null, null);
              HTTPDashLocator.startTransfer(this, 1, 2, 0, 0, fullUrl, 0, null, null);
              
              this.alertId = this.pushOverlay(DialogFactory.createDialog(super.owner, 2, 3, 0, 0, this, "Info", "Please wait while we register your information"));
            }
            
            break;
          case 4:
            this.listener.handleEvent(1093638, 2, 0, 0, null, null, null);
            break;
        }
        break;
      case 1093638:
        switch (p0) {
          case 1:
            final Sorter sorterA = (Sorter) p3;
            final String text;
            // The reply is split into at most three parts. Part 1 is the status and must exist;
            // part 2 is decoded inside the try, so a missing or bad message becomes empty.
            final String[] segments = Resources2.split(text = new String(sorterA.buffer.toByteArray()), "\n", 3);
            
            String leftData = segments[1];
            int statusCode = AppUtils2.parseInt(leftData, 0);
            
            String message;
            try {
              message = AppUtils2.decodeString(Base64.decode(segments[2]), "UTF-8");
            } catch (Exception ex) {
              message = "";
            }
            
            this.handleEvent(8193, this.alertId, 0, 0, null, null, null);
            // Only status 0 counts as success here, and no credentials are saved.
            switch (statusCode) {
              case 0:
                // Succeeded
                this.alertId = this.pushOverlay(DialogFactory.createDialog(super.owner, 2, 1, 4, 0, this, "Info", message));
                break;
              default:
                this.alertId = this.pushOverlay(DialogFactory.createDialog(super.owner, 2, 1, 0, 0, this, "Info", message));
                break;
            }
            break;
          case 2:
            // Connection failure
            this.alertId = this.pushOverlay(DialogFactory.createDialog(super.owner, 2, 1, 0, 0, this, "Info", "The registration cannot be made because of some connection problem to the server."));
            break;
        }
        break;
      default:
        return super.handleEvent(eventType, p0, p1, p2, p3, p4, p5);
    }
    return 0;
  }
  
}
