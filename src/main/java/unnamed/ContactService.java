/*
 * Runs contact text searches and turns each reply into a list for the caller. sendSearch stores a
 * PendingRequest in the shared PendingRequest.pending table and queues a self-closing "csr"
 * element that carries its key. readEntry matches the reply's id to that request and reads "ct"
 * child entries into Preferences records. It hands the list to the request's sink.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

public final class ContactService implements ResponseHandler {
	
	final static public String tags[] = { "csr" };
	private MailClient listener;
	
	public final void handleMessage( MailClient aReceiver ) {
	
		listener = aReceiver;
		
	} // handleMessage
	
	//
	// TEXT SEARCH
	//
	public final void sendSearch( Navigator sink, int eventId, int searchIn, String searchKey ) {
		
		PendingRequest request = new PendingRequest( sink, null, eventId );		
		
		PendingRequest.pending.put( request.key, request );			
		
		GrowableOutputStream buf = XmlRequests.newWriter();
		
	  buf.appendUtf8( "<csr" );
    XmlRequests.appendAttr( buf, "sid", listener.session.sid );
    XmlRequests.appendAttr( buf, "id", request.key );
    XmlRequests.appendIntAttr( buf, "it", searchIn );
    XmlRequests.appendAttr( buf, "key", searchKey );
    // The ws attribute is always 3 for every search.
    XmlRequests.appendIntAttr( buf, "ws", 3 );
    
    buf.appendUtf8( "/>" );

		listener.state.queuePacket( buf );		
		
	} // sendSearch
	
	public final boolean readEntry( TagReader reader ) throws IOException, ProtocolException {
	
		String requestId = reader.readAttr( "id" );
		
		PendingRequest request =(PendingRequest)PendingRequest.pending.remove( requestId );
		
		// A reply with no matching request returns straight away and reads none of its children.
		if( request == null ) {	
		  return true;
		} // if
		
		boolean isGal = "gal".equals( request.payload );
		
		// ct sets how many entries the loop reads; if ct is missing the count is 0, and an empty
		// list is still delivered.
		int count = reader.readIntAttr( "ct", 0 );
		
		Vector list = new ListStore( count );
		
		reader.next();
		
		for( int i=0; i<count; i++ ) {
			
			Preferences doc;
			
			doc = new Preferences();
						
			// Attributes go into fixed Preferences slots: 1 cid, 2 it, 3 to 7 f1 to f5, 8 ct, 9
			// dt.
			doc.putString( 1, reader.readEncodedAttr( "cid" ) );
			doc.putString( 2, reader.readEncodedAttr( "it" ) );
			
			doc.putString( 3, reader.readEncodedAttr( "f1" ) );
			doc.putString( 4, reader.readEncodedAttr( "f2" ) );
			doc.putString( 5, reader.readEncodedAttr( "f3" ) );
			doc.putString( 6, reader.readEncodedAttr( "f4" ) );
			doc.putString( 7, reader.readEncodedAttr( "f5" ) );
			
			
			doc.putString( 8, reader.readEncodedAttr( "ct" ) );
			doc.putString( 9, reader.readEncodedAttr( "dt" ) );
			
			list.addElement( doc );
			
			// Two next calls are made for each entry before the following entry is read, so the
			// loop relies on the reply holding exactly ct entries in that layout.
			reader.next();
			reader.next();
			
		} // for i

		// The list is passed as arg2, and params[0] carries the eventId that was given to
		// sendSearch.
		request.sink.handleEvent( 1093638, request.params[ 0 ], 0, 0, list, null, null );
		
	  return true;
		
	} // readEntry	
	
	public final void handleStatus( int aStatus ) {}
  
} // class ContactService
