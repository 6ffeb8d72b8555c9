/*
 * Holds the settings for one form element: text, label, choice lists, style, sizes and a kind
 * code. Each constructor and factory fixes the kind it builds, and getKind folds those codes into
 * three groups for callers.
 */
package unnamed;

public final class TextItem {

   int kind;
   public String text;
   public String[] choices;
   public String label;
   public String fontName;
   public int style;
   public int backgroundColor;
   public int maxWidth;
   Object[] values;
   int offset;
   int length;
   int rows;
   int paddingX;
   int paddingY;

   public TextItem() {}

   /**
    * Kinds 5, 9 and 13, including those built by the one- and two-argument constructors, fall
    * through to -1.
    */
   public final int getKind() {
      switch(this.kind) {
      case 0:
      case 3:
      case 8:
         return 0;
      case 1:
      case 2:
      case 10:
      case 11:
         return 1;
      case 4:
      case 6:
      case 7:
      case 12:
         return 2;
      default:
         return -1;
      }
   }

   public TextItem(String text, int style, int kind) {
      this.text = text;
      this.style = style;
      this.kind = kind;
      this.offset = 0;
      this.length = 999;
   }

   public TextItem(String text, int style, int kind, int maxWidth) {
      this.text = text;
      this.style = style;
      this.kind = kind;
      this.maxWidth = maxWidth;
      this.offset = 0;
      this.length = 999;
   }

   /**
    * Ignores all five int arguments and fixes style 51002, kind 0 and two rows.
    */
   public TextItem(String text, int unused1, int unused2, int unused3, int unused4, int unused5) {
      this.text = text;
      this.style = 51002;
      this.kind = 0;
      this.rows = 2;
      this.paddingX = 0;
      this.paddingY = 0;
      this.offset = 0;
      this.length = 999;
   }

   public TextItem(String text, int style, int kind, int offset, int length) {
      this.text = text;
      this.style = style;
      this.kind = kind;
      this.offset = offset;
      this.length = length;
      this.rows = 2;
   }

   /**
    * The third argument is ignored; kind is always 0.
    */
   public TextItem(String text, int style, int unused, int offset, int length, int rows, int paddingX, int paddingY) {
      this.text = text;
      this.style = style;
      this.kind = 0;
      this.offset = offset;
      this.length = length;
      this.rows = rows;
      this.paddingX = paddingX;
      this.paddingY = paddingY;
   }

   /**
    * Builds kind 1 with its choice strings; the last argument is ignored.
    */
   public TextItem(String text, String[] choices, int style, int unused) {
      this.text = text;
      this.choices = choices;
      this.style = style;
      this.kind = 1;
   }

   /**
    * Kind 2 also keeps a parallel values array.
    */
   public TextItem(String text, String[] choices, Object[] values, int style, int unused) {
      this.text = text;
      this.values = values;
      this.choices = choices;
      this.style = style;
      this.kind = 2;
   }

   /**
    * style is fixed at 10 and the int argument is ignored.
    */
   public static TextItem createChoice(String text, String label, int unused, String[] choices) {
      TextItem item = new TextItem();
      item.text = text;
      item.label = label;
      item.values = choices;
      // The same array also serves as choices; a null argument fails instanceof, so choices stays
      // null.
      if(item.values instanceof String[]) item.choices = (String[])item.values;
      item.style = 10;
      item.kind = 11;
      return item;
   }

   /**
    * The parameter named values is stored in choices and the one named choices in values, while
    * createChoice uses one array for both.
    */
   public static TextItem createChoiceWithValues(String text, String label, int style, String[] values, String[] choices) {
      TextItem item = new TextItem();
      item.text = text;
      item.label = label;
      item.values = choices;
      item.choices = values;
      item.style = style;
      item.kind = 11;
      return item;
   }

   /**
    * Kind 10 keeps only choices and leaves values null.
    */
   public static TextItem createPopup(String text, String label, int style, String[] choices) {
      TextItem item = new TextItem();
      item.text = text;
      item.label = label;
      item.choices = choices;
      item.style = style;
      item.kind = 10;
      return item;
   }

   /**
    * Kind 5 carries text only, with a fixed backgroundColor value.
    */
   public TextItem(String text) {
      this.text = text;
      this.kind = 5;
      this.backgroundColor = 15658734;
   }

   /**
    * Kind 13 starts with empty text and maxWidth 100; the int argument is ignored.
    */
   public TextItem(String label, int unused) {
      this.text = "";
      this.kind = 13;
      this.label = label;
      this.maxWidth = 100;
   }
}
