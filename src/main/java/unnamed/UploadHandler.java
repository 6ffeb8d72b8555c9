/*
 * Uploads a message's attachments one by one through Locator, then queues the message for
 * delivery. upload registers a DialogFactory session in pending and posts 2001. That starts the
 * first item under 2002, which builds a multipart body and hands it to Locator with 2003, 2005 and
 * 2008 as completion, error and progress events. 2003 moves on to the next item, or to 2004, which
 * queues the message packet. readEntry matches the server's "ack" to the session by its id.
 * Caller-facing event ids are public fields that must be set before uploading.
 */
package unnamed;

import java.io.IOException;

final public class UploadHandler extends AbstractEventHandler implements ResponseHandler {
	
	final static public String tags[] = { "ack" };
	
	private MailClient listener;
	private DialogFactory current;
	/**
	 * Sessions waiting for an ack, keyed by sessionId; 2005, readEntry and clearPending remove
	 * them.
	 */
	private Preferences pending;
	
	private Locator transfer;
	
	public UploadHandler() {
		
		pending = new Preferences();
		// Depends on a Locator already registered under "client3.locator.http".
		transfer = (Locator)Resources2.getObject( "client3.locator.http" );
		
	} // constructor UploadHandler
	
	public final void handleMessage( MailClient aReceiver ) {
		
		listener = aReceiver;
		
	} // handleMessage
	
	public final int handleEvent( int eventGroup, int eventId, int arg0, int arg1, Object arg2, Object arg3, Object arg4 ) {
		
		switch( eventGroup ) {
		
		case 1093638: {
		
			switch( eventId ) {
			
			case 2001: { // upload request
			
				DialogFactory session = (DialogFactory)arg2;
						
				if( session.items.size() > 0 ) {
				
					// Items are always taken from the front, and 2003 removes each one after it
					// completes.
					session.currentItem = (AttachmentEntry2)session.items.elementAt( 0 );
					
					handleEvent( 1093638, 2002, 0, 0, session, null, null );				
					
				} else {
				
					handleEvent( 1093638, 2004, 0, 0, session, null, null );
					
				} // if
				
			} break;
				
			case 2002: { // send next attachment
			
				DialogFactory session = (DialogFactory)arg2;				
				
				if( !session.cancelled ) {

			      session.listener.handleEvent( 1093638, uploadStartEvent, 0, 0, session.currentItem.attachment.getFile(), null, null );					
				
				try {
					
					byte data[] = session.currentItem.attachment.fileSystem.readFile( session.currentItem.attachment );
						
					GrowableOutputStream stream = new GrowableOutputStream();
					
					// This boundary must match the one in the Content-Type header that Locator
					// sets for POST requests.
					final String boundary = "----------V2ymHFg03ehbqgZCaKO6jy";
					
					byte name[] = session.currentItem.attachment.getFile().getBytes( "UTF-8" );
					
					stream.appendUtf8( "--" );
					stream.appendUtf8( boundary );
					stream.appendUtf8( "\r\n" );
								
					XmlRequests.appendAttr( stream, "id", session.currentItem.attachment.getFile() );			
					// id64 carries the UTF-8 bytes of the file name in Base64, next to the plain
					// name in id.
					XmlRequests.appendAttr( stream, "id64", Base64.encode( name, 0, name.length ) );	
					XmlRequests.appendAttr( stream, "type", "at" );	
					// The whole file content is Base64-encoded into the a attribute.
					XmlRequests.appendAttr( stream, "a", Base64.encode( data, 0, data.length ) );
					
					stream.appendUtf8( "\r\n--" );
					stream.appendUtf8( boundary );
					stream.appendUtf8( "--\r\n" );
																	
					String url = "http://" + Resources2.getPropertyOr( "client3.url.fu", "" );  
					
					// -------------
					// Authenticate
					// -------------
					url += ( "asid=" + listener.session.sid );
					
					// sizeEvent 0 matches no case here, so read-progress events from Locator are
					// ignored. The session is passed as the tag, which arrives as arg3 in 2003,
					// 2005 and 2008.
					session.currentItem.task = transfer.startTransfer( this, 2003, 2005, 2008, 0, url, session.currentItem.entryId, session, stream );
					
				} catch( Exception e ) {
					
					// Failures while reading the file or building the body are reported with
					// failEvent, and no transfer is started.
					session.listener.handleEvent( 1093638, failEvent, 0, 0, session.document, session.currentItem.attachment, null );				
					
				} // try/catch
				
				} // if
				
			} break;
			
			case 2003: { // transfer done, go to next attachment
			
				DialogFactory session = (DialogFactory)arg3;
				
				if( !session.cancelled ) {

  				// arg0 is the completed transfer's eventId, which is this item's entryId; the item
  				// is removed only on a match.
  				if( session.currentItem.entryId == arg0 ) {
  					
  					session.items.removeElement( session.currentItem );
  					
  				} // if
					
  				session.listener.handleEvent( 1093638, itemDoneEvent, 0, 0, null, null, null );				
				
	  			if( false == session.items.isEmpty() ) {
	  				
	  				session.currentItem = (AttachmentEntry2)session.items.firstElement();
	  				
	  				// The next step is handed to AppMidlet2 as a message rather than called
	  				// directly.
	  				AppMidlet2.getInstance().handle( new Message3( this, 1093638, 2002, 0, 0, session, null, null ) );
	  				
	  			} else {
	  				
	  				AppMidlet2.getInstance().handle( new Message3( this, 1093638, 2004, 0, 0, session, null, null ) );
	  				
	  			} // if
				
				} // if
				
			} break;
			
			case 2004: { // all attachments uploaded
			
				DialogFactory session = (DialogFactory)arg2;
				
				if( !session.cancelled ) {

  				session.listener.handleEvent( 1093638, emptyEvent, 0, 0, null, null, null );				
  				
  				//
  				// send the output back up to deliver
  				//
  				listener.state.queuePacket( XmlRequests.buildMailMessage( session.document, listener.session.username, listener.session.sid, session.sessionId ) );
  				
  			} // if
  			  			
			} break;
			
			case 2005: { // transfer failed
			
				DialogFactory session = (DialogFactory)arg3;
				
	   	  session.listener.handleEvent( 1093638, failEvent, 0, 0, session.document, session.currentItem.attachment, null );				
			  // A failed session is dropped from pending, so a later ack for it falls back to
			  // current.
			  pending.remove( session.sessionId );					
				
				if( current == session ) {
					
					current = null;
					
				} // if
								
			} break;
			
			case 2006: { // cancel
			
				if( current != null && current.currentItem != null && current.currentItem.task != null ) {
				
					// The transfer is cancelled with pendingState 2007, which has no case here, so
					// Locator's cancel report is ignored.
					transfer.cancelTransfer( current.currentItem.task, 2007 );
					
				} // if
					
				if( current != null ) {
				
				   // Reads the field current, not the message argument.
				   current.cancelled = true;
				   
				} // if
				
			} break;
			
			case 2008: { // transfer progress
			
				DialogFactory session = (DialogFactory)arg3;
				
        session.listener.handleEvent( 1093638, progressEvent, arg0, arg1, 
                                               session.document, session.currentItem.attachment, null );
				
			} break;			
			
			} // switch
			
		} break;
		
		} // switch
			
		return 0;
		
	} // handleEvent	
	
	final public DialogFactory upload( DialogFactory session, Navigator listener, MailMessage oMailMessage ) {
		
		// A null session starts a fresh one from the message; a passed session resumes with its
		// remaining items.
		if( session == null ) {
			session = new DialogFactory( listener, oMailMessage );		
		} // if
		
		current = session;
		pending.put( session.sessionId, session );
		
		AppMidlet2.getInstance().handle( new Message3( this, 1093638, 2001, 0, 0, session, null, null ) );
		
		return session;
		
	} // upload
	
	public final void cancel() {
	
		AppMidlet2.getInstance().handle( new Message3( this, 1093638, 2006, 0, 0, current, null, null ) );
		
		current = null;
		
	} // cancel
	
	public final boolean readEntry( TagReader reader ) throws IOException, ProtocolException {
	
		if( "ack".equals( reader.getName() ) ) {
	
		   // The ack text is taken as the sessionId to look up.
		   String sessionId = reader.readText();
		   
		   DialogFactory session = (DialogFactory)pending.remove( sessionId );
		   
		   if( session != null ) {
		   
		      session.listener.handleEvent( 1093638, ackEvent, 0, 0, session, sessionId, null );
		     
		   } else {
		   	
		   	// An ack with an unknown id is given to the current session, if there is one, which is
		   	// then cleared.
		   	if( current != null ) {
		   	
		   		current.listener.handleEvent( 1093638, ackEvent, 0, 0, current, sessionId, null );	
		   		
		   		current = null;
		   		
		   	} // if
		   	
		   } // if
       
		} // if
		
	  return true;	
	
	} // readEntry
	 
	public final void handleStatus( int aStatus ) {}	
	
	public final void clearPending() {
		pending.clear();		
	} // clearPending		 
  
  public int emptyEvent;
  public int ackEvent;
  public int failEvent;
  
  public int progressEvent;
  public int uploadStartEvent;
  
  public int itemDoneEvent;
  
} // class UploadHandler
