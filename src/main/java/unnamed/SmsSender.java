package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends SMS messages through the device's SMS engine.
 *
 * @see    javax.wireless.messaging.MessageConnection
 */
public class SmsSender implements Comparator {

   // The points history (ItemStore) sorts its entries with this comparator.
   SmsSender(ItemStore store) {
   }

   /**
    * The connection is closed in finally even when send fails.
    */
   public static void sendSms(String phoneNumber, String sText) throws IOException {
      // Construct an SMS message
      MessageConnection smsConn = (MessageConnection)Connector.open("sms://"+phoneNumber);
      try {
         TextMessage msg = (TextMessage)smsConn.
         newMessage(MessageConnection.TEXT_MESSAGE,"sms://"+phoneNumber);
         msg.setPayloadText(sText);
        
         smsConn.send(msg);
      } finally {
         smsConn.close();
      }
   }

   // Orders records by their long field 18, ascending.
   public final int compare(Object o1, Object o2) {
      // Anything other than Preferences throws ClassCastException. A missing field 18 counts as 0
      // and sorts first. Comparing explicitly avoids overflow from subtracting longs.
      Preferences m1 = (Preferences) o1;
      Preferences m2 = (Preferences) o2;
      long time1 = m1.getLong(18, 0L);
      long time2 = m2.getLong(18, 0L);
      int compare = 0;
      if (time1 < time2) {
         compare = -1;
      } else if (time1 == time2) {
         compare = 0;
      } else {
         compare = 1;
      }
      return compare;
   }

}
