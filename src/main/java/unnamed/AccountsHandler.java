/*
 * Sends account control requests and routes their replies back to the caller. sendControl stores a
 * PendingRequest under its key in the shared PendingRequest.pending table and queues a "ctr"
 * packet that carries that key. readEntry later removes the entry by the reply's id and forwards
 * the reply's fields to the request's sink. handleMessage must run before sendControl, because
 * building and queuing the packet both use the stored MailClient.
 */
package unnamed;

public final class AccountsHandler implements ResponseHandler {

	final static public String tags[] = { "ctr" };
	private MailClient listener;
	
	public AccountsHandler() {
		// Registers this instance in Resources2 under "handler.accpts" so it can be looked up by
		// that key.
		Resources2.putObject( "handler.accpts", this );
	} // constructor AccountsHandler

	public final void handleMessage( MailClient aReceiver ) {
		listener = aReceiver;
	} // handleMessage
	
	public final PendingRequest sendControl( Navigator aEventHandler, int eventId, String arg1, String arg2, String arg3, String arg4 ) {
	
		Uuid uuid = Uuid.randomUUID();
	
		PendingRequest aPendingRequest = new PendingRequest( aEventHandler, null, eventId );
		
		GrowableOutputStream stream = XmlRequests.buildCtrRequest( listener.session.sid, aPendingRequest.key, uuid.toString(), arg1, arg2, arg3, null );
    // The entry is stored before the packet is queued, so it is already in the table when the
    // reply's id is looked up.
    PendingRequest.pending.put( aPendingRequest.key, aPendingRequest );
		listener.state.queuePacket( stream );
		
		return aPendingRequest;
			
	} // sendControl
	
	public final boolean readEntry( TagReader reader ) {
		
		if( "ctr".equals( reader.getName() ) ) {
			
		  String id = reader.readAttr( "id" );
			
			if( id == null ) {
				return true;					
			} // if
			
			// Removing by id lets each request receive one reply; an unknown or repeated id finds
			// nothing and is skipped.
			PendingRequest pendingRequest = (PendingRequest)PendingRequest.pending.remove( id );
			
			if( pendingRequest != null ) {
				
				int code = reader.readIntAttr( "rc", -1 );
				int percent = reader.readIntAttr( "p", 0 );	
				
				String arg1 = reader.readAttr( "nb" );
				String arg2 = reader.readAttr( "ne" );
				String arg3;
				
				// The encoded form of rm is tried first, and the plain attribute is read only when
				// that gives null.
				if( ( arg3 = reader.readEncodedAttr( "rm" ) ) == null ) {
					
					arg3 = reader.readAttr( "rm" );
					
				} // if
																		
		    // Reply fields arrive as code, percent, rm, nb and ne; params[0] is the eventId that
		    // was given to sendControl.
		    pendingRequest.sink.handleEvent( 1093638, pendingRequest.params[ 0 ], code, percent, arg3, arg1, arg2 );
			
		  } // if			
			
		} // if		
		
		return true;
		
  } // readEntry	
  
  public final void handleStatus( int aStatus ) {} //handleStatus	
	
	
} // class AccountsHandler
