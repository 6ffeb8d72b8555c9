/*
 * Builds the message form, a text field above a smiley grid, and turns its commands into events on
 * the ChatScreen listener. Commands are told apart by priority. Send converts smileys through a
 * character trie built from smileyTable and reports both texts; the insert commands add a smiley
 * or quicktext at the caret; Back reports a close event. As the grid's handler, handleEvent paints
 * each cell and inserts a picked smiley. Each edit calls notifyAllOn on the shared static lock,
 * and setListener must run before Send or Back.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStoreException;

public final class MessageComposer
  implements Navigator, CommandListener, ItemStateListener
{
  /**
   * One row per smiley: column 0 is what the picker inserts, every spelling in a row maps to that
   * row's index, and row order matches the 24 cells of the image sheet drawn in handleEvent.
   */
  private static String[][] smileyTable = { { ":)", ":-)", "=)" }, { ":(", ":-(", "=(" }, { ":o", ":-o" }, { ":-D", ":D" }, { ":-p", ":p" }, { ":-I", ":I" }, { ":-S", ":S" }, { ";-)", ";)" }, { ":-@", ":@" }, { ":-X", ":X" }, { ":-*", ":*" }, { ">-0", ">-o" }, { "8-)", "8)" }, { "$D", "$-D" }, { ":!", ":-!" }, { ":-<", ":<" }, { ":-/", ":-\\" }, { ":'-(", ":'(" }, { "lol", ":))", ":-))" }, { "|)", "|-)" }, { ":$", ":-$" }, { "*:)", "*-)" }, { ":-#" }, { "8o|" } };

  /**
   * Reused for each Send; translateSmileys appends to it, and the Send branch empties it first.
   */
  private StringBuffer output = new StringBuffer();
  /**
   * Static, so waiters share one lock across every composer instance.
   */
  private static Object lock;
  private Form form;
  private TextField input;
  private GridSelector smileyPicker;
  private CharTrie smileyTrie;
  private List quickTextList;
  private ChatScreen listener;
  private Command quickTextCommand;

  static
  {
    String[] xsmileyTable = { ":.", ":3", ":8", ":D", ":)", ":))", ":c", ":(", ";)", ";o", ":|", "B)", "Bo", ":b", "3b", ":\\", "|o", "|3", "8o", ":g", ":q", "o.O", "|(", "|u" };
    lock = new Object();
  }

  public MessageComposer()
  {
    AppMidlet2 mid = AppMidlet2.getInstance();

    this.smileyTrie = new CharTrie();
    // Every variant is lowercased before insertion, and translateSmileys lowercases each input
    // character before lookup.
    int i = 0; for (int n = smileyTable.length; i < n; i++) {
      int j = 0; for (int m = smileyTable[i].length; j < m; j++) {
        String smiley = smileyTable[i][j].toLowerCase();
        this.smileyTrie.insert(smiley.toCharArray(), 0, i);
      }
    }
    // Accepts up to 400 characters; a width of -1 leaves the preferred width unlocked while the
    // height is set to 70 pixels.
    this.input = new TextField("Message", "", 400, 0);
    ((Item)this.input).setPreferredSize(-1, 70);
    ((Item)this.input).setLayout(25088);

    this.smileyPicker = new GridSelector("Smiley", Display.getDisplay(mid));
    // 22-pixel cells leave a 3-pixel margin around each 16-pixel smiley.
    this.smileyPicker.setCellSize(22, 22);
    this.smileyPicker.setHandler(this);

    this.form = new Form("");
    // The last Command argument, the priority, is the code commandAction switches on: 0 Send, 1
    // Insert Smiley, 2 Insert Quicktext, 3 Back, with 4 and 5 used by the quicktext list.
    this.form.addCommand(new Command("Send", 2, 0));
    this.form.addCommand(new Command("Insert Smiley", 8, 1));
    this.quickTextCommand = new Command("Insert Quicktext", 8, 2);
    this.form.addCommand(this.quickTextCommand);
    this.form.addCommand(new Command("Back", 8, 3));
    this.form.setCommandListener(this);
    this.form.setItemStateListener(this);
    this.form.append(this.input);
    this.form.append(this.smileyPicker);
    SkinImages.loadImages();

    Display d = Display.getDisplay(mid);
    int[] TEA_GRADIENT = { d.getColor(0), d.getColor(2) };
    int[] TEA_GRADIENT_TOP = { d.getColor(4), d.getColor(5) };
    int[] TEA_TEXT_TOP = { d.getColor(1), d.getColor(3) };
  }

  public final void setListener(ChatScreen l) {
    this.listener = l;
  }

  /**
   * which 1 returns the form with the field focused. Any other value builds the quicktext list
   * through the priority-2 branch and returns it; if the store fails to load, the earlier value is
   * returned, which is null at first and after a pick or Back.
   */
  public final Displayable getScreen(int which) {
    if (which == 1) {
      Display.getDisplay(AppMidlet2.getInstance()).setCurrentItem(this.input);
      return this.form;
    }

    commandAction(this.quickTextCommand, this.form);
    return this.quickTextList;
  }

  /**
   * Empties the field and wakes waiters on the lock, as every edit does.
   */
  public final void clearInput() {
    this.input.setString("");
    System.currentTimeMillis();
    AppUtils2.notifyAllOn(lock);
  }

  public final void commandAction(Command c, Displayable d)
  {
    switch (c.getPriority()) {
    case 0:
      // Clearing output first means the converted text holds only this message. The listener gets
      // the trimmed raw text and the untrimmed converted text.
      this.output.setLength(0);
      translateSmileys(this.smileyTrie, this.input.getString());
      this.listener.handleEvent(1093638, 10005, 0, 0, this.input.getString().trim(), this.output.toString(), null);

      break;
    case 1:
      // Inserts the row's first spelling at the caret, for example ":)" for row 0.
      this.input.insert(smileyTable[this.smileyPicker.getSelectedIndex()][0], this.input.getCaretPosition());
      System.currentTimeMillis();
      AppUtils2.notifyAllOn(lock);
      break;
    case 2:
      try {
        // The store is loaded afresh each time the list opens; a store or I/O failure is printed
        // and the form stays current.
        QuickTextStore store = new QuickTextStore();
        store.init();
        this.quickTextList = new List("Quicktext", 3, store.texts, null);
        this.quickTextList.addCommand(new Command("Back", 2, 5));

        // Choosing an entry fires Add, priority 4.
        this.quickTextList.setSelectCommand(new Command("Add", 8, 4));
        this.quickTextList.setCommandListener(this);
        Display.getDisplay(AppMidlet2.getInstance()).setCurrent(this.quickTextList);
      } catch (RecordStoreException rse) {
        rse.printStackTrace();
      } catch (IOException e) {
        e.printStackTrace();
      }
      break;
    case 3:
      this.listener.handleEvent(1093638, 10006, 0, 0, null, null, null);
      break;
    case 4:
      // Returns to the form, focuses the field and inserts the chosen text at the caret, then
      // drops the list.
      int index = this.quickTextList.getSelectedIndex();
      String s = this.quickTextList.getString(index);
      Display.getDisplay(AppMidlet2.getInstance()).setCurrent(this.form);
      Display.getDisplay(AppMidlet2.getInstance()).setCurrentItem(this.input);
      this.input.insert(s, this.input.getCaretPosition());
      System.currentTimeMillis();
      AppUtils2.notifyAllOn(lock);
      this.quickTextList = null;
      break;
    case 5:
      Display.getDisplay(AppMidlet2.getInstance()).setCurrent(this.form);
      Display.getDisplay(AppMidlet2.getInstance()).setCurrentItem(this.input);
      this.quickTextList = null;
    }
  }

  /**
   * Only changes to the text field wake waiters.
   */
  public final void itemStateChanged(Item i)
  {
    if (i == this.input) {
      System.currentTimeMillis();
      AppUtils2.notifyAllOn(lock);
    }
  }

  /**
   * Callback from GridSelector. Code 1000 paints cell param into clip, highlighted when param
   * equals x; code 1001 inserts smiley y. Other codes do nothing, and the result is always 0.
   */
  public final int handleEvent(int code, int param, int x, int y, Object g, Object clip, Object caller)
  {
    switch (code) {
    case 1000:
      Graphics gc = (Graphics)g;
      ClipRect cr = (ClipRect)clip;
      if (param == x) {
        gc.setColor(13430527);
        gc.fillRect(cr.x, cr.y, cr.width, cr.height);
        gc.setColor(2734335);
        gc.drawRect(cr.x + 1, cr.y + 1, cr.width - 2, cr.height - 2);
      } else {
        gc.setColor(16777215);
        gc.fillRect(cr.x, cr.y, cr.width, cr.height);
        gc.setColor(14540253);
        gc.drawRect(cr.x, cr.y, cr.width, cr.height);
      }
      if (param < 24) {
        // The sheet has six 16-pixel cells per row, so param 8 reads column 2, row 1, the region
        // at (32, 16). Cells from 24 up draw only their background.
        gc.drawRegion(SkinImages.smileyImage, 
          param % 6 << 4, 
          param / 6 << 4, 
          16, 
          16, 
          0, cr.x + 3, cr.y + 3, 20);
      }
      break;
    case 1001:
      this.input.insert(smileyTable[y][0], this.input.getCaretPosition());
      System.currentTimeMillis();
      AppUtils2.notifyAllOn(lock);
    }
    return 0;
  }

  /**
   * Nothing can be queried; every code returns null.
   */
  public final Object queryValue(int code, Object caller) {
    return null;
  }

  private StringBuffer translateSmileys(CharTrie smileyTrie, String input) {
    char[] text = input.toCharArray();
    int i = 0;
    int n = text.length;
    try {
      while (i < n) {
        CharTrie node = smileyTrie.findChild(Character.toLowerCase(text[i]));
        if (node != null) {
          int offset = 0;
          // follow the trie as far as the text keeps matching
          while (true) {
            offset++;
            CharTrie ln;
            if (i + offset >= n || null == (ln = node.findChild(Character.toLowerCase(text[i + offset])))) {
              break;
            }
            node = ln;
          }
          int smiley = node.index;
          if (smiley != -1) {
            i += offset;
            this.output.append("\u00a9c").append((char)(smiley + 97)).append("\u00ae");
            continue;
          }
        }
        this.output.append(text[i]);
        i++;
      }
    }
    catch (Exception e)
    {
      // An exception ends the scan: one space is appended and the rest of the text is not copied.
      this.output.append(" ");
    }
    return this.output;
  }
}
