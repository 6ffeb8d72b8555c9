/*
 * Builds upload sessions for a mail message and confirmation dialogs, and paints two list
 * decorations. The two-argument constructor collects the message's uploadable attachments into
 * items and stamps the session with an id from a synchronized counter. UploadHandler works through
 * items one at a time through currentItem and stops early once cancelled is set. The createDialog
 * overloads all feed the last one, which picks the button labels from messageType.
 */
package unnamed;

import java.util.Calendar;
import java.util.Vector;

public class DialogFactory {
	
	public MailMessage document;	
	public Navigator listener;	
	/**
	 * Attachments still to upload; UploadHandler removes each one after its transfer succeeds.
	 */
	public Vector items;	
	public AttachmentEntry2 currentItem;
	public String sessionId;
	
	private static int sequence = 0;
	
	public boolean cancelled;
	
	/**
	 * Joins year, month (1-based) and day, none of them padded, to a counter padded to at least
	 * four digits. For example, a counter value of 12 gives "0012" at the end. Past 9999 the
	 * counter simply grows longer.
	 */
	private static synchronized String nextSessionId() {
	
		String value = String.valueOf( ++sequence );
		
		StringBuffer buf = new StringBuffer();
		
		while( value.length() < 4 ) {
		
			value = "0" + value;
			
		} // while
		
		Calendar today = AppUtils2.getToday();
		// Locks the shared Calendar from AppUtils2.getToday so the three fields are read together.
		synchronized( today ) {
			
			buf.append( today.get( Calendar.YEAR ) );
			buf.append( today.get( Calendar.MONTH ) + 1 );
			buf.append( today.get( Calendar.DAY_OF_MONTH ) );
			buf.append( value );
			
		} // synchornized
		
		return buf.toString();
		
	} // nextSessionId
		
	public DialogFactory( Navigator _listener, MailMessage oDocument ) {
		
		document = oDocument;
		listener = _listener;
		
		items = new Vector();
		sessionId = nextSessionId();
		
		for( int i=0; i<oDocument.attachments.size(); i++ ) {
			
			Object file = oDocument.attachments.elementAt( i );
			
			// Entries that are not FilePath objects are skipped.
			if( false == ( file instanceof FilePath ) ) {
			
				continue;
				
			} // if		
			
			FilePath obj = (FilePath)file;
			
			// Only attachments whose dirty flag is false become upload items.
			if( false == obj.dirty ) {				     
			
				items.addElement( new AttachmentEntry2( (FilePath)file ) );
				
			} // if
			
		} // for i	
		
	} // constructor DialogFactory
	 
	public DialogFactory() {} // constructor DialogFactory
	
	public static ForwardingPanel createDialog( MainCanvas aMainCanvas, int messageType, int leftCommandId, Navigator listener, String errorMessage ) {  	
		// This overload always passes type 2 and a null title, so it ends in the OK/Cancel branch.
		// Only leftCommandId is used, as the OK command.
		return createDialog( aMainCanvas, 2, leftCommandId, 0, 0, listener, null, errorMessage, null );
	} // createDialog	

	public static ForwardingPanel createDialog( MainCanvas aMainCanvas, int messageType, int okCommandId, int cancelCommandId, int defaultCommandId, Navigator listener, String errorMessage ) {  	
		return createDialog( aMainCanvas, messageType, okCommandId, cancelCommandId, defaultCommandId, listener, null, errorMessage ); 		
	} // createDialog	
	
	public static ForwardingPanel createDialog( MainCanvas aMainCanvas, int messageType, int okCommandId, int cancelCommandId, int defaultCommandId, Navigator listener, String title, String errorMessage ) {  	
		return createDialog( aMainCanvas, messageType, okCommandId, cancelCommandId, defaultCommandId, listener, title, errorMessage, null ); 		
	} // createDialog	

	public static Screen createDialog( MainCanvas aMainCanvas, int messageType, int okCommandId, int cancelCommandId, int defaultCommandId, Navigator listener, String errorMessage, Event listeners[] ) {  	
		// This overload passes the fixed values 1, 3, 9 and 0 with a null title. The result is
		// always a yes/no dialog with those command ids.
		return createDialog( aMainCanvas, 1, 3, 9, 0, listener, null, errorMessage, null, listeners ); 		
	} // createDialog	
	
	public static ForwardingPanel createDialog( MainCanvas aMainCanvas, int messageType, int okCommandId, int cancelCommandId, int defaultCommandId, Navigator listener, String title, String errorMessage, Object content ) {  	
		return createDialog( aMainCanvas, messageType, okCommandId, cancelCommandId, defaultCommandId, listener, title, errorMessage, content, null ); 		
	} // createDialog	
	
	public static ForwardingPanel createDialog( MainCanvas aMainCanvas, int messageType, int okCommandId, int cancelCommandId, int defaultCommandId, Navigator listener, String title, String errorMessage, Object content, Event listeners[] ) {  	

		if( messageType == 1 ) { // yes/no question
			return new FooterText( aMainCanvas, okCommandId, LanguagePack.yesText, cancelCommandId, LanguagePack.noText, defaultCommandId, listener, title, errorMessage, content, listeners );
		} // if
	
		if( messageType == 3 ) { // close only
			// Both buttons read the same "popup.close.right" property, falling back to "Close".
			return new FooterText( aMainCanvas, okCommandId, Resources2.getPropertyOr( "popup.close.right", "Close" ), cancelCommandId, Resources2.getPropertyOr( "popup.close.right", "Close" ), defaultCommandId, listener, title, errorMessage, content, listeners );
		} // if
		
		// Any type other than 1 or 3, including 2, gets OK/Cancel labels.
		return new FooterText( aMainCanvas, okCommandId, LanguagePack.okText, cancelCommandId, LanguagePack.cancelText, defaultCommandId, listener, title, errorMessage, content, listeners );
		
	} // createDialog	
	
	public static void paintItemFrame( Object aObject, Object aRect, int index ) {
	
		Painter g = (Painter)aObject;
		ClipRect rect = (ClipRect)aRect;
		
			// Fills the whole rectangle, then draws a border inset by one pixel on each side.
			g.setColor( 0xCCEEFF );
			g.fillRect( rect.x, rect.y, rect.width, rect.height );	
			
		g.setColor( 0x29B8FF );
		
	  g.drawRect( rect.x +1, rect.y +1, rect.width -2, rect.height -2 );
		
  } // paintItemFrame	
  
	/**
	 * Draws a bar starting value pixels below clipY and splitX pixels tall over a grey background.
	 * For value 10 and splitX 20, the grey edges are at rows 10 and 30 and the white highlights at
	 * 11 and 29. The dark blue bottom line is at 28, and the blue fill covers rows 12 to 26.
	 */
	public static void paintSeparator( Painter g, int clipX, int clipY, int clipW, int clipH, int value, int splitX ) {

		g.setColor( 0xAAAAAA );
		g.fillRect( clipX, clipY, clipW, clipH );

		g.setColor( 0xFFFFFF );
		g.drawLine( clipX, clipY +value +1, clipX +clipW, clipY +value +1 );
		g.drawLine( clipX, clipY +value +splitX -1, clipX +clipW, clipY +value +splitX -1 ); 

		g.setColor( 0xAAAAAA );
		g.drawLine( clipX, clipY +value, clipX +clipW, clipY +value );	
		g.drawLine( clipX, clipY +value +splitX, clipX +clipW, clipY +value +splitX );

		g.setColor( 0x356AAB );
		// This vertical line sits at clipX+clipW, one pixel right of the blue fill, which stops at
		// clipW-1.
		g.drawLine( clipX +clipW, clipY +value +2, clipX +clipW, clipY +value +splitX -3 );
		g.drawLine( clipX, clipY +value +splitX -2, clipX +clipW, clipY +value +splitX -2 );

		g.setColor( 0x4488DD );
		g.fillRect( clipX, clipY +value +2, clipW -1, splitX -5 );
		
	} // paintSeparator
	 
} // class DialogFactory
