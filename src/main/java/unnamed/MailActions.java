/*
 * Connects the mail screens to an upload queue and a message store. Each send method builds a
 * MailMessage, hands it to a new SendEmailProgressScreen with event 4001, shows that screen
 * through display with event 202, and returns the message's invalidRecipients flag. runQueued
 * uploads through the queue and reports the item to the current task. The static helpers create
 * screens, draw folder icons, file sent messages and save drafts through an AlertManager.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class MailActions {

	   /**
	    * One image strip of 16-pixel icons: an icon index shifted left by 4 (times 16) gives its x
	    * position.
	    */
	   private static Image iconImage =
	       AppUtils2.createImage("/fldr.mail.png");
	   private MainCanvas display;
	   private AppMidlet account;
	   private UploadHandler sendQueue;
	   private SendEmailScreen task;

	   public MailActions() {
	       sendQueue = new UploadHandler();
	   }

	   public void init(MainCanvas display, AppMidlet account) {
	       this.display = display;
	       this.account = account;
	       // Sets display and account for the send methods and registers sendQueue under every
	       // UploadHandler tag.
	       account.engine.app.registerHandlers(sendQueue, UploadHandler.tags);
	   }

	   public boolean send(AlertHandle alertHandle) {
	       MailMessage msg = new MailMessage(4, alertHandle);
	       // Each send replaces task, so runQueued reports to the most recent progress screen.
	       task = new SendEmailProgressScreen(display, account);
	       task.handleEvent(1093638, 4001, 0, 0,
	               msg, null, null);
	       display.handleEvent(202,
	               0, 0, 0, task, null, null);
	       return msg.invalidRecipients;
	   }

	   public boolean sendWithFlag(AlertHandle alertHandle, int flag) {
	       MailMessage msg = new MailMessage(flag, alertHandle);
	       task = new SendEmailProgressScreen(display, account);
	       task.handleEvent(1093638, 4001, 0, 0,
	               msg, null, null);
	       display.handleEvent(202,
	               0, 0, 0, task, null, null);
	       return msg.invalidRecipients;
	   }

	   public boolean sendNew(String to, String subject, AttachmentEntry attachment) {
	       MailMessage msg = new MailMessage(to, subject);
	       if (attachment != null) {
	           msg.attachments.addElement(attachment);
	           msg.updateAttachmentSummary();
	       }
	       task = new SendEmailProgressScreen(display, account);
	       task.handleEvent(1093638, 4001, 0, 0,
	               msg, null, null);
	       display.handleEvent(202,
	               0, 0, 0, task, null, null);
	       return msg.invalidRecipients;
	   }
	   
	   /**
	    * Both arguments are ignored, and any change drops pending uploads.
	    */
	   public void onChange(boolean fastOnly, int eventType) {
	       sendQueue.clearPending();
	   }
	   
	   public Object runQueued(Object param1, Navigator target, Object param2) {
	       DialogFactory item = sendQueue.upload((DialogFactory) param1, target,
	               (MailMessage) param2);
	       task.handleEvent(1093638, 5001, 0, 0,
	               item, null, null);
	       return item;
	   }

	   public void clearTask() {
	       task = null;
	   }

	   public void cancelQueued() {
	       sendQueue.cancel();
	   }

	   public static int[] defaultFolders() {
	       return new int[] { 0, 1, 2 };
	   }

	   /**
	    * The arguments are ignored, and the queue always gets the same fixed event codes.
	    */
	   public void setCodes(int initValue, int position, int readCount,
	           int okEvent, int failEvent, int ext2) {
	       sendQueue.uploadStartEvent = 5002;
	       sendQueue.progressEvent = 5003;
	       sendQueue.itemDoneEvent = 5004;
	       sendQueue.emptyEvent = 5005;
	       sendQueue.ackEvent = 4004;
	       sendQueue.failEvent = 4003;
	   }

	   public static Screen createBrowser(MainCanvas canvas, AppMidlet account) {
	       return new HomeScreen(canvas, account);
	   }

	   public static Screen createView(MainCanvas canvas,
	           AccountSettings config, LoginScreen login) {
	       return new AccountForm2(canvas, config, login);
	   }

	   public static void drawItemIcons(Painter painter, Task folderInfo,
	           int rowHeight, int itemHeight) {
	       // The icon index is mode, plus 2 when state is 1, so mode 1 with state 1 gives index 3,
	       // drawn from x 48.
	       int index = folderInfo.mode;
	       if (folderInfo.state == 1) {
	           index += 2;
	       }
	       painter.drawRegion(iconImage, index << 4, 0, 16, 16,
	           0, 6, rowHeight + (itemHeight - 16) / 2, 20);
	       int level = folderInfo.priority;
	       // Priority 0 or 1 adds a second icon (index 4 or 5, at x 64 or 80) centered in the next
	       // row down.
	       if (level < 2) {
	           level += 4;
	           painter.drawRegion(iconImage, level << 4, 0, 16, 16,
	               0, 6, rowHeight + itemHeight + (itemHeight - 16) / 2,
	                   20);
	       }
	   }

	   public static String sendAndReturn(Object draft,
	           AlertManager alertManager, String accountName) {
	       MailMessage msg = ((DialogFactory)draft).document;
	       // Files the message under "sent", then removes the original entry when the message was a
	       // draft.
	       AlertHandle item = msg.toMessageData(null,
	           "sent");
	       alertManager.addEntry(4,
	           msg.fillSummary(null, "sent"), item);
	       if (msg.fromDraft)
	           alertManager.deleteHandle(msg.sourceData);
	       // When the draft's sessionId equals accountName, the listener gets 4002. Otherwise it
	       // gets 4003 with the account name, and sessionId is returned either way.
	       String container = ((DialogFactory)draft).sessionId;
	       if (container.equals(accountName))
	           ((DialogFactory)draft).listener.handleEvent(1093638, 4002, 0, 0, null, null, null);
	       else
	           ((DialogFactory)draft).listener.handleEvent(1093638, 4003, 0, 0, accountName, null, null);
	       return container;
	   }

	   public static void saveDraft(Object draft,
	           AlertManager alertManager) {
	       MailMessage msg = (MailMessage)draft;
	       boolean isNew = true;
	       // Only a sourceData of type 3 is an existing draft entry to update. Anything else,
	       // including null, gets a new handle and a new entry.
	       if (msg.sourceData == null || msg.sourceData.type != 3) {
	           msg.sourceData = new AlertHandle();
	       } else {
	           isNew = false;
	       }
	       msg.sourceData = msg.toDraftData(msg.sourceData,
	           "draft");
	       AlertHandle handle = msg.sourceData;
	       Task header = msg.fillSummary(handle.summary,
	           "draft");
	       // Storage errors are printed and swallowed, so callers cannot tell whether the draft
	       // was saved.
	       try {
	           if (isNew)
	               alertManager.addEntry(3, header, handle);
	           else {
	               alertManager.updateHeader(header, header.mode);
	               alertManager.updateAlert(msg.sourceData);
	           }
	       }
	       catch (Exception ex) {
	           ex.printStackTrace();
	       }
	   }

	   public static int checkVersion(long adminVer) {
	      // Returns 0 when adminVer exceeds the stored client3.fumax value and 1 otherwise: with a
	      // stored 5, adminVer 6 gives 0 and 5 gives 1.
	      return (adminVer > ((Integer)Resources2.getObject("client3.fumax")).intValue()) ?
	          0 : 1;
	   }

	}
