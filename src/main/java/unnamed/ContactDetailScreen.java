/*
 * Shows a contact's fields as an editable form of text items below a fixed header. Each TextItem
 * number is the field id that the header also reads, so 200 is the first name, 204 the last name
 * and 201 the company. On a resize (301) the embedded editor is pushed below the header, and on a
 * paint (108) the header is drawn first, then the editor, then a divider line at the editor's top
 * edge. Any other event goes to ItemEditForm.
 */
package unnamed;

public final class ContactDetailScreen
    extends ItemEditForm
{

    public ContactDetailScreen(MainCanvas canvas, Screen screen)
    {
        super(canvas, screen, new TextItem[] {
            new TextItem("First Name: ", 200, 0), new TextItem("Last name", 204, 0), new TextItem("Job Title", 203, 0), new TextItem("Email: ", 202, 0), new TextItem("Phone"), new TextItem("Mobile: ", 210, 0), 
            new TextItem("Home: ", 211, 0), new TextItem("Office: ", 212, 0), new TextItem("Office2: ", 213, 0), new TextItem("Fax: ", 214, 0), new TextItem("Company: ", 201, 0), new TextItem("Office Adress"), 
            new TextItem("Street: ", 220, 0), new TextItem("City:", 221, 0), new TextItem("State:", 222, 0), new TextItem("Country:", 224, 0), new TextItem("Zip Code:", 223, 0), new TextItem("Birthday: ", 261, 3, 1, 0), 
            new TextItem("Anniversary: ", 262, 3, 1, 0), new TextItem("Homepage: ", 230, 0), new TextItem("IM: ", 231, 0), new TextItem("Notes: ", 260, 0, 3)
        });
    }

    public final int handleEvent(int event, int arg1, int arg2, int arg3, Object target, Object data, Object extra)
    {
        if (event == 301)
        {
            // The header sits at the top of the screen, and the editor below it fills the rest.
            // With fontHeight 12 the editor starts at y = 20 + 24 + 4 + 12 + 8 = 68.
            bounds.y = 0;
            bounds.width = arg1;
            bounds.height = arg2;
            ((Screen) (editor)).bounds.y = 20 + 2 * Fonts.fontHeight + 4 + Fonts.fontHeight + 8;
            // The editor's height is taken from the owner's content height, not from arg2.
            editor.handleEvent(301, bounds.width, owner.contentSize.height - ((Screen) (editor)).bounds.y, 0, null, null, null);
        } else
        if (event == 108)
        {
            Painter painter;
            (painter = (Painter)target).setColor(15724527);
            painter.fillRect(0, 20 + Fonts.fontHeight + 8, bounds.width, 2 * Fonts.fontHeight + 4);
            painter.setColor(0);
            painter.setFont(Fonts.boldFont);
            painter.drawShadowedText(Resources2.format("{0} {1}", itemData.getStringOr(200, ""), itemData.getStringOr(204, "")), 4, 22 + Fonts.fontHeight + 8, bounds.width - 4, 0);
            painter.setFont(Fonts.smallFont);
            painter.drawShadowedText(itemData.getStringOr(201, ""), 4, 22 + Fonts.fontHeight + Fonts.fontHeight + 8, bounds.width - 4, 0);
            // The editor paints after the header, and the white line is drawn last so that it
            // stays on top of the editor's edge.
            editor.handleEvent(108, 0, 0, 0, painter, null, null);
            painter.setColor(0xffffff);
            painter.drawLine(0, ((Screen) (editor)).bounds.y, bounds.width, ((Screen) (editor)).bounds.y);
        } else
        {
            return super.handleEvent(event, arg1, arg2, arg3, target, data, extra);
        }
        // Resize and paint are handled here and do not reach ItemEditForm.
        return 0;
    }
}
