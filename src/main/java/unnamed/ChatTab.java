/*
 * Keeps one conversation: the peer channel, a participant list whose first two entries are the
 * local and peer channels, and a message history that appendMessage fills with one formatted line
 * per message.
 */
package unnamed;

public final class ChatTab {
   public Channel contact;
   public ListStore entries;
   public MessageHistory buffer;
   public int state;
   private static int instanceCount;
   public int unusedIndex;

   public ChatTab(Channel contact, Channel self, int kind) {
      ++instanceCount;
      this.contact = contact;
      this.state = 0;
      this.buffer = new MessageHistory(10240);
      this.entries = new ListStore();
      // Order matters: self gets index 0 and contact index 1, which appendMessage turns into the
      // letters a and b.
      this.entries.addElement(self);
      this.entries.addElement(contact);
   }

   public final void appendMessage(String sender, char[] text, boolean lookupSender, int style) {
      int senderIndex = 0;
      if (lookupSender) {
         for(int i = 0; i < this.entries.size(); ++i) {
            Channel entry;
            // A sender that is not found keeps index 0, the same as the first entry.
            if ((entry = (Channel)this.entries.elementAt(i)).address.equals(sender)) {
               senderIndex = i;
               break;
            }
         }
      } else {
         senderIndex = -1;
      }

      // Example: lookupSender false gives index -1, colour 000000 and letter code 96, while index
      // 1 gives 0000ff and 'b'. Style 3 overrides the colour in every case.
      String color = senderIndex == -1 ? "000000" : "0000ff";
      if (style == 3) {
         color = "bbbbbb";
      }

      MessageHistory history = this.buffer;
      String timestamp = Long.toString(System.currentTimeMillis(), 16);
      char[] header = ("©ab®©bb" + color + "®©h" + (char)(senderIndex + 97) + "®©g" + timestamp + "® ©aa®").toCharArray();
      // Each message is assembled in its own line buffer and then appended to the history.
      char[] footer = "©i®©ba®\n".toCharArray();
      char[] line = new char[header.length + text.length + footer.length];
      System.arraycopy(header, 0, line, 0, header.length);
      int length = 0 + header.length;
      System.arraycopy(text, 0, line, header.length, text.length);
      length += text.length;
      System.arraycopy(footer, 0, line, length, footer.length);
      length += footer.length;
      history.commit(line, length, true);
   }
}
