/*
 * Collects a user's registration details on a form and submits them either as an SMS or as an HTTP
 * request whose reply is parsed here. The constructor builds the form items and a sorted country
 * code choice, then fills the shared values table with defaults from the build properties and the
 * device time zone. updateFieldVisibility then picks which cells show and where validation starts.
 * handleEvent validates the input when the Register command arrives and sends the data. If
 * registration succeeds, it saves the credentials as an AccountSettings, and Back hands that
 * account to the listener.
 */
package unnamed;

import java.util.Enumeration;
import java.util.TimeZone;
import java.util.Vector;

public final class RegisterForm extends LayeredScreen {

  /**
   * Form canvas that edits values; its cells carry visibility and its items carry labels, text and
   * the value key that validation reads.
   */
  private FormCanvas form;
  /**
   * Shared value table for the form, keyed by the item numbers; the same keys are read back when
   * validating and building the request.
   */
  private Preferences values;
  private AppMidlet listener;
  /**
   * Id of the most recently pushed dialog, kept so the "please wait" dialog can be closed when the
   * server reply arrives.
   */
  private int alertId;
  private AccountSettings account;
  /**
   * Show mode from build property 402; 'M' turns registration into an SMS instead of an HTTP
   * request and hides most fields.
   */
  private char mode;
  /**
   * User type from build property 400; 'E' makes the email the saved username, 'M' makes it
   * country code plus number, and any other value leaves it unset.
   */
  private char userType;
  /**
   * Format template for the registration SMS, filled with the password and email.
   */
  private String smsTemplate;
  /**
   * Index of the first item the emptiness check in handleEvent looks at; set by
   * updateFieldVisibility.
   */
  private int firstFieldIndex;

  public RegisterForm(final MainCanvas display, final AppMidlet listener) {
    super(display);
    this.listener = listener;
    
    // The second argument of each item matches the values key handleEvent later reads, e.g. 4
    // email, 11 country code, 3 number, 6 and 7 passwords, 2 name; items 10 and 11 are static
    // notes.
    TextItem[] items = new TextItem[12];
    items[0] = new TextItem("Reference Id*", 10, 0, 0, 999);
    items[1] = new TextItem("Registration Code*", 1, 0, 0, 999);
    items[2] = new TextItem("Email Address (Mobile ID)*", 4, 0, 1, 999);
    items[3] = new TextItem("Add as Email Account", 5, 8);
    
    // Build the country code choices
    String[] ccLabels = new String[CountryCodes.getInstance().size()];
    // Parallel arrays: index i of ccValues is the numeric code shown inside label i, so both must
    // stay aligned through the sort.
    String[] ccValues = new String[CountryCodes.getInstance().size()];
    
    int numIndex = 0;
    // Keys come out in whatever order the table enumerates them, which is why the labels are
    // sorted afterwards.
    for (Enumeration e = CountryCodes.getInstance().keys();e.hasMoreElements();) {
      Integer key = (Integer) e.nextElement();
      // Value
      ccValues[numIndex] = String.valueOf(key.intValue());
      // Label
      ccLabels[numIndex] = CountryCodes.getInstance().get(key) + " (" + ccValues[numIndex] + ")";
      numIndex++;
    }
    // Sort by label
    for (int i = 0; i < ccLabels.length; i++) {
      // Exchange sort by full label text, so entries order by country name first. For example
      // "Spain (34)" before "France (33)" is swapped, and the value "34" moves with its label.
      for (int j = i+1; j < ccLabels.length; j++) {
        if (ccLabels[i].compareTo(ccLabels[j]) > 0) {
          String tmpLabel = ccLabels[i];
          ccLabels[i] = ccLabels[j];
          ccLabels[j] = tmpLabel;
          String tmpValue = ccValues[i];
          ccValues[i] = ccValues[j];
          ccValues[j] = tmpValue;
        }
      }
    }
    
    // The chosen country code is stored under key 11 and later prefixed to the mobile number.
    items[4] = TextItem.createChoiceWithValues("Mobile Number*", "Please Select", 11, ccLabels, ccValues);
    // Unlabelled item directly under the country choice; it holds the local number under key 3.
    items[5] = new TextItem(null, 3, 0, 0, 999);
    items[6] = new TextItem("Password (6-20 chars)*", 6, 0, 65536, 999);
    items[7] = new TextItem("Confirm Password*", 7, 0, 65536, 999);
    items[8] = new TextItem("Name*", 2, 0, 0, 999);
    items[9] = new TextItem("Receive Newsletter", 9, 8);
    
    items[10] = new TextItem("* Compulsory Field", 13);
    items[11] = new TextItem("Note: Clicking on Register means you have Read & you Agree to the User License", 13);
    
    this.values = new Preferences();
    // The reference id is preset to the current time in milliseconds; its cell is always hidden,
    // so the user never edits it, but it is sent as "ref".
    this.values.putLong(10, System.currentTimeMillis());
    this.form = new FormCanvas(display, this, this.values, items, 1);
    this.background = this.form;
    ((Screen) this.form).data = new MenuState(this, 3, "Register", 3, "Back", 2, null, 1);
    ((Screen) this.form).data.commandMode = 0;
    
    // Set default values.
    int tzOffset = TimeZone.getDefault().getRawOffset() / 1000;
    int numHourOff = tzOffset / 3600;
    int numMinOff = (tzOffset % 3600) / 60;
    String timeZone = AppUtils2.twoDigits(Math.abs(numHourOff)) + AppUtils2.twoDigits(Math.abs(numMinOff));
    timeZone = (tzOffset < 0 ? "-" : "+") + timeZone;
    SerializableTable buildProps = (SerializableTable) Resources2.getObject("build.prop");
    // Fixed request parameters: key 12 becomes "pid", 14 "idtype" (from the same property 400 that
    // gives the user type) and 13 "sp".
    this.values.putString(12, buildProps.getString(301, "12wap"));
    this.values.putString(14, buildProps.getString(400, ""));
    this.values.putString(13, buildProps.getString(403, "12wap"));
    this.values.putString(15, timeZone);
    // Preset so the "add" and "code" parameters have a value even when their cells are hidden.
    this.values.putInt(5, 0); // Add account checkbox
    this.values.putString(1, ""); // Registration code
    
    // Property 407, when non-empty, replaces the licence note on the last item.
    this.smsTemplate = buildProps.getString(406, "");
    String noteString = buildProps.getString(407, "");
    if (AppUtils2.isNotEmpty(noteString)) {
      this.form.items[11].label = noteString;
    }

    
    // Defaults when the build properties are missing.
    if (buildProps == null) {
      buildProps = new SerializableTable();
      buildProps.putChar(402, 'H'); // Views
      buildProps.getChar(400, 'M'); // User types
      buildProps.putChar(401, 'F'); // Registration types
    }
    
    // Fallbacks: a blank mode matches no visibility case, user type 'N' leaves the username unset,
    // and a blank registration type is treated as not 'P'.
    this.updateFieldVisibility(buildProps.getChar(402, ' '), buildProps.getChar(400, 'N'), buildProps.getChar(401, ' '));
  }
  
  /**
   * Resets every cell to visible, then hides the cells that the show mode and registration type
   * exclude. It also sets the initially selected cell and firstFieldIndex so that validation skips
   * leading hidden fields. Modes other than 'H', 'M' and 'S' keep all cells except 0 and 3 visible
   * and leave firstFieldIndex unchanged.
   */
  private void updateFieldVisibility(final char showMode, final char numberType, final char registrationType) {
    this.mode = showMode;
    this.userType = numberType;
    
    // Show all fields by default.
    for (int i=0; i<this.form.cells.length; i++) {
      this.form.cells[i].visible = true;
    }
    // Clears any text left in the mobile number item before visibility is recomputed.
    this.form.items[5].text = null;
    
    // The reference id and the "add as email account" checkbox are hidden in every mode.
    this.form.cells[0].visible = false;
    this.form.cells[3].visible = false;
    
    switch (showMode) {
      case 'H':
        // 'H' and 'S' behave alike: with registration type 'P' the code field shows and is
        // selected first (index 1); otherwise focus and validation start at the email (index 2).
        this.form.cells[1].visible = (registrationType == 'P');
        this.form.layout.selectedIndex = (registrationType == 'P' ? 1 : 2);
        firstFieldIndex = ((registrationType == 'P') ? 1 : 2);
        break;
      case 'M':
        // SMS mode needs only email and password. It hides the code, country, number, name and
        // newsletter cells, and validation starts at item 5.
        firstFieldIndex = 5;
        this.form.cells[1].visible = false;
        this.form.layout.selectedIndex = 2;

        this.form.cells[4].visible = false;
        this.form.cells[5].visible = false;
        this.form.cells[8].visible = false;
        this.form.cells[9].visible = false;
        break;
      case 'S':
        this.form.cells[1].visible = (registrationType == 'P');
        this.form.layout.selectedIndex = (registrationType == 'P' ? 1 : 2);
        firstFieldIndex = ((registrationType == 'P') ? 1 : 2);
        break;
    }
  }
  
  // Event handling ====================================================================================================
  
  public final int handleEvent(final int eventType, final int p0, final int p1, final int p2, final Object p3, final Object p4, final Object p5) {
    // Dispatches by event type: 108 paints, 301 resizes, 1093635 carries menu and dialog commands
    // in p0, and 1093638 carries the HTTP transfer result. Everything else goes to the superclass.
    switch (eventType) {
      case 108:
        // The superclass paints first so the tray is drawn on top.
        super.handleEvent(eventType, p0, p1, p2, p3, p4, p5);
        final Painter painterA = (Painter) p3;
        ThemeImages.drawTray(painterA, super.bounds.width);
        break;
      case 301:
        // Relayout only when the size really changes; the form then sits 20 pixels down, below the
        // tray, and fills the rest of the owner's content height.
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
            // Command 1 is forwarded to the form as event 1049861.
            form.handleEvent(1049861, 0, 0, 0, null, null, null);
            break;
          case 2:
            // Back hands the listener the saved account, which is still null unless a registration
            // has succeeded.
            this.listener.handleEvent(1093638, 2, 0, 0, this.account, null, null);
            break;
          case 3:
            // Check inputs
            int validInputs = 1;
            
            // Checks items firstFieldIndex up to 8 (up to 7 in 'M'), skipping the checkbox at 3
            // and, in 'M', the number item. For example, with 'H' and type 'P' it checks code,
            // email, country, number, passwords and name. The first empty one shows a dialog and
            // stops.
            for (int i = firstFieldIndex; i < (this.mode == 'M' ? 8 : 9); i++) {
              if ((this.form.items[i].style != 3) || (this.mode != 'M')) {
                if (i != 3 && ("".equals(this.values.getStringOr(this.form.items[i].style, "")))) {
                  pushOverlay(DialogFactory.createDialog(super.owner, 2, 1, 0, 0, this, "One or more required field is still empty"));
                  return 0;
                }
              }
            }
            
            // The checks are chained, so only the first failing one shows a dialog. The number
            // check applies only outside SMS mode, where key 3 must read as a non-zero long.
            if (this.values.getLong(3, 0L) == 0L && this.mode != 'M') {
              this.pushOverlay(DialogFactory.createDialog(super.owner, 2, 1, 0, 0, this, "Invalid mobile number"));
              validInputs = 0;
            } else if (!Contact2.isValidAddress(this.values.getStringOr(4, ""), true)) {
              this.pushOverlay(DialogFactory.createDialog(super.owner, 2, 1, 0, 0, this, "Invalid email address"));
              validInputs = 0;
            } else if (this.values.getStringOr(6, "").length() < 6) {
              this.pushOverlay(DialogFactory.createDialog(super.owner, 2, 1, 0, 0, this, "Password to short"));
              validInputs = 0;
            } else if (!this.values.getString(6).equals(this.values.getString(7))) {
              this.pushOverlay(DialogFactory.createDialog(super.owner, 2, 1, 0, 0, this, "Password not match"));
              validInputs = 0;
            }
            
            if (validInputs != 0) {
              // SMS registration: sends the filled template to the number in property 405, with no
              // server round trip.
              if (this.mode == 'M') {
                // Send registration SMS.
                String password = this.values.getString(6);
                String email = this.values.getString(4);
                final String SMS_TO_ISP = Resources2.format(this.smsTemplate, password, email);
                Log.write("ringemail.Connection",
                          "sending registration sms => [" + this.smsTemplate + "]", null, null);
                SerializableTable smsProps = (SerializableTable) Resources2.getObject("build.prop");
                try {
                  SmsSender.sendSms(smsProps.getString(405, ""), SMS_TO_ISP);
                  // Store the credentials for login.
                  this.account = new AccountSettings();
                  if (this.userType == 'E') {
                    this.account.username = this.values.getString(4);
                  } else if (this.userType == 'M') {
                    this.account.username = this.values.getStringOr(11, "").trim() + this.values.getStringOr(3, "").trim();
                  }
                  this.account.password = this.values.getString(6);
                  this.account.save();
                  
                  this.alertId = this.pushOverlay(DialogFactory.createDialog(super.owner, 2, 3, 2, 0, this, "Info", "Registration SMS is sent, you should receive SMS confirmation shortly. You can proceed to login now"));
                } catch (final Exception e1) {
                  this.alertId = this.pushOverlay(DialogFactory.createDialog(super.owner, 2, 3, 0, 0, this, "Info", "Failed to send SMS."));
                }
                // Leaves the Register command here so the HTTP request below is not also sent.
                break;
              }
              
              // Send data to server.
              String email = this.values.getString(4); // Email Address
              // Email, mobile id, password and name are sent as Base64 of their UTF-8 bytes; the
              // remaining parameters go in as stored strings.
              byte[] emailBytes = AppUtils2.encodeString(email, "UTF-8");
              String httpStr = "ref=" + this.values.getString(10) + "&" +
                               "code=" + this.values.getString(1) + "&" +
                               "ea=" + Base64.encode(emailBytes, 0, emailBytes.length) + "&";
                 
              // The mobile id joins country code and number with no separator, e.g. code "44" and
              // number "123" give "44123".
              String mobileID = this.values.getString(11) + this.values.getString(3); // Mobile ID
              byte[] mobileIDBytes = AppUtils2.encodeString(mobileID, "UTF-8");
              httpStr = httpStr + "add=" + this.values.getString(5) + "&" + 
                        "cc=" + this.values.getString(11) + "&" +
                        "no=" + Base64.encode(mobileIDBytes, 0, mobileIDBytes.length) + "&";
              
              String password = this.values.getString(6); // Password
              byte[] passwordBytes = AppUtils2.encodeString(password, "UTF-8");
              httpStr = httpStr + "pwd=" + Base64.encode(passwordBytes, 0, passwordBytes.length) + "&";
              
              String name = this.values.getString(2); // Name
              byte[] nameBytes = AppUtils2.encodeString(name, "UTF-8");
              httpStr = httpStr + "nm=" + Base64.encode(nameBytes, 0, nameBytes.length) + "&"
                + "rn=" + this.values.getString(9) + "&"
                + "pid=" + this.values.getString(12) + "&"
                + "idtype=" + this.values.getString(14) + "&"
                + "z=" + this.values.getString(15) + "&"
                + "sp=" + this.values.getString(13);
                 
              final Locator HTTPDashLocator = (Locator) Resources2.getObject("client3.locator.http");
              final String requestURL = "http://www.mailservice.example/cos/o.x?c=/pushMail/regpartner&func=testrequest&" + httpStr;
              
              SerializableTable urlProps = (SerializableTable) Resources2.getObject("build.prop");
              // The request goes to the base URL from property 404 followed by "&b64=1&" and the
              // query string.
              String baseUrl = urlProps.getString(404, "");
              String fullUrl = baseUrl + "&b64=1&" + httpStr;
              Log.write("ringemail.Connection",
                        "sending registration to url => [" + baseUrl + "]", null, null);
              System.out.println("url = " + baseUrl);
              // This form is the transfer's callback; the reply comes back as event 1093638 with
              // p0 1 for data or 2 for a connection failure.
              HTTPDashLocator.startTransfer(this, 1, 2, 0, 0, fullUrl, 0, null, null);
              
              // Keeping the wait dialog's id lets the reply handler close it.
              this.alertId = this.pushOverlay(DialogFactory.createDialog(super.owner, 2, 3, 0, 0, this, "Info", "Please wait while we register your information"));
            }
            break;
          case 4:
            // Command 4 leaves the form like Back.
            this.listener.handleEvent(1093638, 2, 0, 0, this.account, null, null);
            break;
        }
        break;
      case 1093638:
        switch (p0) {
          case 1:
            final Sorter sorterA = (Sorter) p3;
            final String text = new String(sorterA.buffer.toByteArray());
            
            final Vector lines = Resources2.splitLines(text, '\n');
            String line = (String) lines.elementAt(0);
            String leftData = (String) lines.elementAt(1);
            int statusCode = AppUtils2.parseInt(leftData, 0);
            
            String message;
            try {
              message = AppUtils2.decodeString(Base64.decode((String) lines.elementAt(2)), "UTF-8");
            } catch (Exception ex) {
              message = "";
            }
            
            // Closes the "please wait" dialog before showing the outcome.
            this.handleEvent(8193, this.alertId, 0, 0, null, null, null);
            switch (statusCode) {
              // Statuses 0, 1 and 2 count as success and save the same credentials as the SMS
              // path; the success dialog is created with 4 where failure dialogs pass 0.
              case 0:
              case 1:
              case 2:
                // Succeeded
                this.account = new AccountSettings();
                if (this.userType == 'E') {
                  this.account.username = this.values.getString(4);
                } else if (this.userType == 'M') {
                  this.account.username = this.values.getStringOr(11, "").trim() + this.values.getStringOr(3, "").trim();
                }
                
                this.account.password = this.values.getString(6);
                this.account.save();
                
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
