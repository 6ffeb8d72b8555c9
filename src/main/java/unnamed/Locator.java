/*
 * Runs HTTP transfers one at a time as a chain of messages posted to the worker. startTransfer
 * wraps a request in a Sorter and posts 10001, which queues it. While no transfer is current,
 * startNext takes the next Sorter and posts 10002 to connect. Uploads write their buffer in blocks
 * under 10003. readResponse then follows redirects or opens the body, which 10004 reads into a new
 * buffer. Results go to the Sorter's owner under the event ids the Sorter holds.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

final public class Locator extends AbstractEventHandler {

	private RequestQueue queue;
	/**
	 * The transfer being worked on, or null when idle; 10002, 10003, 10004 and readResponse all
	 * act on it without taking it as an argument.
	 */
	private Sorter current;
    private AppMidlet2 events;
	
	public Locator() {
		
		queue = new RequestQueue();
		events = AppMidlet2.getInstance();
		// Posts event 1 to this handler.
		events.postMessage( this, 1 );		
				
	} // constructor Locator
	
	public final Sorter startTransfer( Navigator owner,
								 int startEvent,
								 int errorEvent,
								 int progressEvent,
								 int sizeEvent,
								 String url,
								 int eventId,
								 Object tag,
								 GrowableOutputStream _buffer )
	{
	
		Sorter transfer = new Sorter( owner, url, startEvent, errorEvent, progressEvent, sizeEvent, tag, eventId, _buffer );
		
				
		// queue the transfer
		events.postWorker( new Message3( this, 1093638, 10001,
		                                         0, 0, transfer, null, null ) );
		
		return transfer;
		
	} // startTransfer
	
	/**
	 * The transfer argument rides in the message; case 10007 flags that transfer.
	 * pendingState is the event id later reported to the owner when the send step sees the flag.
	 */
	public final void cancelTransfer( Sorter transfer, int pendingState ) {
	
	   events.postWorker( new Message3( this, 1093638, 10007, pendingState, 0, transfer, null, null ) );
		
	} // cancelTransfer	
	
	public final int handleEvent( int eventGroup, int eventId, int arg0, int arg1, Object arg2, Object arg3, Object arg4 ) {
		
		switch( eventGroup ) {
		
		case 1093638: {
		
			switch( eventId ) {
			
			case 1: { // startup
			
				// With arg0 0 and a transfer in progress, the matching step is posted again:
				// sending posts 10003, anything else posts 10004.
				if( arg0 == 0 ) {
									
					if( current != null ) {
					
						if( current.state == 1 ) { // sending
						
						    events.postWorker( new Message3( this, 1093638, 10003,
						                                             0, 0, null, null, null ) );
						                                             
						} else {
						
							events.postWorker( new Message3( this, 1093638, 10004,
							                                         0, 0, null, null, null ) );
							
						} // if
							
					} else {
					
						arg0 = 1; // to start next item
						
					} // if
					
				} // if
				
				if( arg0 == 1 ) {
								
					startNext();
				
				} // if	
				
			} break;
			
			case 10001: { // queue transfer
			
				Sorter transfer = (Sorter)arg2;
				
				// The transfer starts at once only if nothing is current; otherwise it waits in
				// the queue.
				queue.enqueue( transfer );
				
				if( current == null ) {
				
					handleEvent( 1093638, 10005, 0, 0, null, null, null );
					
				} // if
									
			} break;	
			
			case 10005: { // start next
				startNext();
			} break;							
			
			case 10007: { // cancel
			
				Sorter transfer = (Sorter)arg2;
				
				if( transfer != null ) {
				
				   // Only flags the transfer; 10003 and 10004 check cancelled and stop it there.
				   transfer.pendingState = arg0;
				   transfer.cancelled = true;				
					
				} // if
				
			} break;
			
			case 10002: { // connect
				
				try {
					
					// Reconnects use current.url, which readResponse replaces on a redirect.
					current.connection = (HttpConnection)Connector.open( current.url, Connector.READ_WRITE, true );
					
					current.connection.setRequestProperty( "User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 6.1; en-US) AppleWebKit/533.4 (KHTML, like Gecko) Chrome/5.0.375.125 Safari/533.4" );
					
					// A non-null buffer means an upload: a POST whose multipart boundary must
					// match the one UploadHandler writes into the body.
					if( current.buffer != null ) {
						
					    GrowableOutputStream buf = current.buffer;
					
						HttpConnection connection = current.connection;
						
						connection.setRequestMethod( HttpConnection.POST );
						connection.setRequestProperty( "Content-Type", "multipart/form-data; boundary=----------V2ymHFg03ehbqgZCaKO6jy" );
						connection.setRequestProperty( "Content-Length", "" + buf.count );
						
					} else {
					
						current.connection.setRequestMethod( HttpConnection.GET );
						
					} // if
										
					if( current.buffer != null ) {  // upload
						
						// limit is used as the write cursor into the buffer, so it is reset to 0
						// before the first block.
						current.buffer.limit = 0;								
						current.state = 1;						
					  current.output = current.connection.openOutputStream();
					  
					  events.postWorker( new Message3( this, 1093638, 10003,
					                                           0, 0, null, null, null ) );
					  
					                                           
					} else { // download
										
						readResponse();												
						
					} // if
					
				} catch( IOException e ) {
					
					failCurrent();
					
				} // try/catch
				
			} break;
			
			case 10003: { // send next block
				
				try {		
				
					// A cancelled upload reports pendingState (the value passed to cancelTransfer)
					// to the owner and drops the transfer.
					if( current.cancelled ) {
						
						current.owner.handleEvent( 1093638,
						                                   current.pendingState, 0, 0, current, current.tag, null );
						
						current = null;
						
					} else {
						
						GrowableOutputStream buf = current.buffer;
						
						OutputStream stream = current.output;
						
						// write the data to output stream in blocks of 10KB
						int length = Math.min( buf.count - buf.limit, 10240 );
						
						// Each event writes one block. For a count of 25000, successive blocks are
						// 10240, 10240 and 4520 bytes, leaving limit at 10240, 20480 and 25000.
						stream.write( buf.buffer, buf.limit, length );
						
						buf.limit += length;
						
						boolean complete = ( buf.limit == buf.count );
						
						// Progress reports bytes sent so far as arg0 and the total as arg1.
						current.owner.handleEvent( 1093638, current.progressEvent,
						                                    current.buffer.limit, current.buffer.count, current, current.tag, null );
																		
						// After the last block, the state switches to receiving and the response
						// is read on this same event.
						if( complete ) {
							
							current.output.flush();							
							current.state = 2; // receiving
							
							readResponse();
							
						} // if
												
					} // if
					
				} catch( IOException e ) {
				
					failCurrent();
					
				} // try/catch
				
			} break;			
				
			case 10004: { // receive next block
			
				try {
				
					if( current.cancelled ) {
				 	
				 		current = null;
				 		
				 	} else {
			    
						GrowableOutputStream buf = current.buffer;
						
						InputStream stream = current.input;
						
						int read;
						
						// Each event reads at most one largeBuffer-sized chunk and appends it to
						// the response buffer.
						if( ( read = stream.read( buf.largeBuffer, 0, buf.largeBuffer.length ) ) != -1 ) {
						
							buf.write( buf.largeBuffer, 0, read );
							
						} // if
										
						if( read == -1 ) {
							
							// End of stream: the scratch buffer is freed and the input, output and
							// connection are closed before completion is reported.
							current.buffer.largeBuffer = null;
							
							try { current.input.close(); } catch( IOException ce ) { }
							try { if( current.output != null ) current.output.close(); } catch( IOException ce ) { }
							Resources2.closeQuietly( current.connection );
							
							// Completion reports eventId as arg0; UploadHandler compares this
							// against the entry id of its current item.
							current.owner.handleEvent( 1093638, current.startEvent,
							                                    current.eventId, 0, current, current.tag, null );
							                                    
							current = null;
							
						} else {
						
							// Reports bytes received so far and the Content-length value (0 if
							// absent).
							current.owner.handleEvent( 1093638, current.sizeEvent,
							                                    current.buffer.count, current.contentLength, current, current.tag, null );
							                                    
						} // if
						
					} // if
					
				} catch( IOException e ) {
					
					failCurrent();
					
				} // try/catch
				
			} break;								
			
			} // switch
			
		} break;
		
		} // switch
		
		return 0;
		
	} // handleEvent			 
	
	/**
	 * Reads the status: a redirect posts a new connect, any other status starts reading the body
	 * into a fresh buffer. Any IOException here reaches the caller's catch, which fails the
	 * transfer.
	 */
	private void readResponse() throws IOException {
		
		// response has been received
		// get the response code
		int code = current.connection.getResponseCode();
		
		System.out.println( "code = " + code );
		
		String value = null;
		
		try {
													
			// Any error reading the header leaves value null.
			value = current.connection.getHeaderField( "Content-length" );
			
		} catch( Exception ex ) {
			;	
		} // try/catch
		
		// 0 is passed as the default for a missing or unparsable length.
		current.contentLength = AppUtils2.parseInt( value, 0 );
		
		switch( code ) {
		
		// Redirect statuses 301, 302, 303 and 307 all reconnect to the Location header.
		case HttpConnection.HTTP_MOVED_TEMP:
		case HttpConnection.HTTP_MOVED_PERM:
		case HttpConnection.HTTP_SEE_OTHER:		
		case 307: {

			current.url = current.connection.getHeaderField( "Location" );
			
			events.postWorker( new Message3( this, 1093638, 10002,
			                                         0, 0, null, null, null ) );
			
		} break;
		
		default: {
		
			// The body goes into a new buffer, so the owner receives the response here, not the
			// upload data.
			current.buffer = new GrowableOutputStream( 1024, 10240 );
			current.input = current.connection.openInputStream();
			
			events.postWorker( new Message3( this, 1093638, 10004,
			                                         0, 0, null, null, null ) );
			
		} break;
		
		} // switch
		
	} // readResponse
	
	private void startNext() {
		
		// Does nothing while a transfer is current or the queue is empty.
		if( current == null && queue.size != 0 ) {
			
			current = (Sorter)queue.dequeue();

			events.postWorker( new Message3( this, 1093638,
			                                         10002, 0, 0, null, null, null ) );
			                                         
			                                         
		} // if
				
	} // startNext
	
	/**
	 * Clears current before closing resources so the failed transfer is no longer worked on. Each
	 * close error is ignored. The owner's error event carries eventId as arg1, whereas completion
	 * carries it as arg0.
	 */
	private void failCurrent() {
		
		Sorter transfer = current;
		current = null;
		
		try { if( transfer.input != null ) transfer.input.close(); } catch( IOException ce ) { }
		try { if( transfer.output != null ) transfer.output.close(); } catch( IOException ce ) { }
		Resources2.closeQuietly( transfer.connection );
		
		transfer.buffer = null;
		
		transfer.owner.handleEvent( 1093638, transfer.errorEvent, 0, transfer.eventId, transfer, transfer.tag, null );
		
	} // failCurrent

} // class Locator
