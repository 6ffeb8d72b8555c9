package unnamed;

import java.util.Date;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The phone's own editor for one value: text (TextBox), date (DateField) or a choice (List). A
 * start method prepares it and the caller shows it with MainCanvas event 203, which asks
 * 1050627 (0: not an in-canvas screen) and takes the Displayable from queryValue(1097738). On OK
 * the value is checked, the canvas is shown again and the target gets
 * handleEvent(1050626, id, number or index, 0, text, null, null); Cancel only returns.
 */
public class EditScreen
        implements Navigator, CommandListener
{
    public static String zeroWarning;
    public static String notNumericMessage;
    public static String rangeMessage;
    public static String emptyMessage;
    public static String minLengthMessage;
    public static String clearPasswordMessage;

    private final MainCanvas owner;
    /**
     * Receives event 1050626 on OK. Each start method replaces it.
     */
    private Navigator target;
    private int id;
    private Displayable screen;
    private TextBox textBox;
    private DateField dateField;
    private List list;
    private String[] choices;
    /**
     * Text before this edit. It is restored when a confirmation is cancelled and checked by the
     * password rule. Only text edits set it.
     */
    private String oldValue;
    private int constraints;
    private int min;
    private int max;

    private final Command okCommand;
    private final Command cancelCommand;
    /** The confirmation shown for a value that needs one, and the value it confirms. */
    private Alert confirm;
    private String confirmedValue;

    public EditScreen(MainCanvas owner)
    {
        this.owner = owner;
        this.okCommand = new Command(LanguagePack.okText, Command.OK, 1);
        this.cancelCommand = new Command(LanguagePack.cancelText, Command.CANCEL, 2);
    }

    /**
     * Text editor. constraints are TextField constraints; for a numeric field min and max give
     * the allowed range (both 0: any number), for other text min is the least length.
     */
    public final void startTextEdit(Navigator target, int id, String title, String value, int constraints, int maxSize, int rows,
            int min, int max)
    {
        this.target = target;
        this.id = id;
        this.oldValue = value == null ? "" : value;
        this.constraints = constraints;
        this.min = min;
        this.max = max;
        this.list = null;
        this.dateField = null;
        // TextBox throws IllegalArgumentException for a maxSize of zero or less.
        this.textBox = new TextBox(title, null, maxSize, constraints);
        // The box must exist first, since setText cuts to its max size.
        this.setText(this.oldValue);
        this.screen = this.textBox;
        this.addCommands();
    }

    public final void startLimitedTextEdit(Navigator target, int id, String title, String value, int constraints, int maxSize)
    {
        this.startTextEdit(target, id, title, value, constraints, maxSize, 1, 0, 0);
    }

    /** Date editor; mode is a DateField mode (DATE, TIME or DATE_TIME). The result is the time in ms as text. */
    public final void startDateEdit(Navigator target, int id, String title, long value, int mode)
    {
        this.target = target;
        this.id = id;
        // 0 is not a DateField mode, so it stands for DATE.
        this.dateField = new DateField(null, mode == 0 ? DateField.DATE : mode);
        this.dateField.setDate(new Date(value));
        Form form = new Form(title);
        form.append(this.dateField);
        this.screen = form;
        this.addCommands();
    }

    /** Choice editor: the chosen index and its label are returned. */
    public final void startChoiceEdit(Navigator target, int id, String title, String[] choices, int selected, Object images)
    {
        this.openScreen(Choice.IMPLICIT, id, selected, target, title, choices);
    }

    /** A list of the given List type; selected is the row chosen at start (see also 1050625). */
    public final void openScreen(int type, int id, int selected, Navigator target, String title, String[] choices)
    {
        this.target = target;
        this.id = id;
        this.choices = choices;
        // An implicit list fires SELECT_COMMAND on selection. commandAction takes that as OK,
        // since it is neither Cancel nor from the confirmation.
        this.list = new List(title, type, choices, null);
        this.screen = this.list;
        this.select(selected);
        // Exclusive and multiple lists need an explicit OK. An implicit one selects and confirms
        // with one key.
        if (type != Choice.IMPLICIT)
        {
            this.list.addCommand(this.okCommand);
        }
        this.list.addCommand(this.cancelCommand);
        this.list.setCommandListener(this);
    }

    public int handleEvent(int msg, int n1, int n2, int n3, Object o1, Object o2, Object o3)
    {
        switch (msg)
        {
            case 1050627:
                // a native Displayable, not a screen inside the canvas
                return 0;
            // Moves the selection of an open list. Indexes out of range are ignored.
            case 1050625:
                this.select(n1);
                return 0;
            default:
                return 0;
        }
    }

    public Object queryValue(int key, Object o)
    {
        if (key == 1097738)
        {
            return this.screen;
        }
        return o;
    }

    public void commandAction(Command c, Displayable d)
    {
        // Alert commands arrive here too, so the confirmation is handled first. Clearing confirm
        // keeps a later alert from being taken for it.
        if (d == this.confirm)
        {
            this.confirm = null;
            if (c == this.okCommand)
            {
                this.finish(this.confirmedValue);
            }
            else
            {
                // Cancel keeps the field as it was before this edit
                this.setText(this.oldValue);
                this.display().setCurrent(this.screen);
            }
            return;
        }
        if (c == this.cancelCommand)
        {
            // Cancel returns without telling the target, so the value stays as before.
            this.display().setCurrent(this.owner);
            return;
        }
        if (this.list != null)
        {
            int index = this.list.getSelectedIndex();
            // No row is selected, as in an empty list, so the screen stays open.
            if (index < 0)
            {
                return;
            }
            this.display().setCurrent(this.owner);
            this.target.handleEvent(1050626, this.id, index, 0, this.choices[index], null, null);
            this.owner.repaint();
            return;
        }
        if (this.dateField != null)
        {
            Date date = this.dateField.getDate();
            // An unset date field returns null, so the current time is used instead.
            long time = date == null ? System.currentTimeMillis() : date.getTime();
            this.finish(String.valueOf(time));
            return;
        }
        // Neither list nor date, so this is the text editor.
        this.check(this.textBox.getString());
    }

    /** Checks a typed text: shows the message of a broken rule, asks for a confirmation, or finishes. */
    private void check(String value)
    {
        // Only the base kind decides numeric handling; flags such as PASSWORD are masked off.
        int kind = this.constraints & TextField.CONSTRAINT_MASK;
        if (kind == TextField.NUMERIC || kind == TextField.DECIMAL)
        {
            if (value.length() == 0)
            {
                // An empty number is taken as "0" only after the user confirms.
                this.ask(zeroWarning, "0");
                return;
            }
            long number;
            try
            {
                // A decimal is cut toward zero for the range check ("3.9" checks as 3), but the
                // typed text is what is returned.
                number = kind == TextField.NUMERIC ? Long.parseLong(value) : (long) Double.parseDouble(value);
            }
            catch (NumberFormatException e)
            {
                this.warn(notNumericMessage);
                return;
            }
            // Both bounds 0 switch the check off, so a range of exactly 0..0 cannot be asked for.
            if ((this.min != 0 || this.max != 0) && (number < this.min || number > this.max))
            {
                this.warn(rangeMessage + this.min + " - " + this.max);
                return;
            }
            this.finish(value);
            return;
        }
        // Clearing a password that had a value needs confirmation. The confirmed empty text is
        // then returned without the length check.
        if ((this.constraints & TextField.PASSWORD) != 0 && value.length() == 0 && this.oldValue.length() > 0)
        {
            this.ask(clearPasswordMessage, value);
            return;
        }
        // Empty text gets its own message. Shorter text gets one that names the least length.
        if (value.length() < this.min)
        {
            this.warn(value.length() == 0 ? emptyMessage : Resources2.format(minLengthMessage, String.valueOf(this.min)));
            return;
        }
        this.finish(value);
    }

    private void finish(String value)
    {
        this.display().setCurrent(this.owner);
        this.target.handleEvent(1050626, this.id, AppUtils2.parseInt(value, 0), 0, value, null, null);
        this.owner.repaint();
    }

    /** Shows message over the editor until dismissed; the editor stays open. */
    private void warn(String message)
    {
        Alert alert = new Alert(null, message, null, AlertType.ERROR);
        alert.setTimeout(Alert.FOREVER);
        // The two-argument setCurrent returns to the editor when the alert is dismissed.
        this.display().setCurrent(alert, this.screen);
    }

    /** Asks whether value is meant: OK finishes with it, Cancel goes back to the editor. */
    private void ask(String message, String value)
    {
        this.confirmedValue = value;
        this.confirm = new Alert(null, message, null, AlertType.CONFIRMATION);
        this.confirm.setTimeout(Alert.FOREVER);
        this.confirm.addCommand(this.okCommand);
        this.confirm.addCommand(this.cancelCommand);
        this.confirm.setCommandListener(this);
        // Because the alert has its own commands, it stays until one is picked. commandAction then
        // chooses the next screen.
        this.display().setCurrent(this.confirm);
    }

    private void select(int index)
    {
        if (this.list != null && index >= 0 && index < this.list.size())
        {
            this.list.setSelectedIndex(index, true);
        }
    }

    /** Puts text in the box, cut to its size; text the constraints refuse leaves the box empty. */
    private void setText(String text)
    {
        // setString throws for text longer than the max size, so the text is cut first.
        if (text.length() > this.textBox.getMaxSize())
        {
            text = text.substring(0, this.textBox.getMaxSize());
        }
        try
        {
            this.textBox.setString(text);
        }
        catch (IllegalArgumentException e)
        {
            // Text the constraints refuse, such as letters in a numeric box, would throw here. The
            // box starts empty instead.
            this.textBox.setString("");
        }
    }

    private void addCommands()
    {
        this.screen.addCommand(this.okCommand);
        this.screen.addCommand(this.cancelCommand);
        this.screen.setCommandListener(this);
    }

    private Display display()
    {
        return Display.getDisplay(AppMidlet2.getInstance());
    }
}
