package unnamed;

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.HttpConnection;

/**
 * State of one HTTP transfer, plus static stable merge sort helpers. state 1 is sending and 2
 * receiving; it starts at 2, and the connect step sets 1 for uploads.
 */
public class Sorter  {

	public Navigator owner;
	public Object tag;
	
	public int startEvent;
	public int errorEvent;
	public int progressEvent;
	public int sizeEvent;
	
	public int pendingState;
	
	public int eventId;
	
	public Sorter( Navigator _owner, 
							 String url,
							 int _startEvent,
							 int _errorEvent,
							 int _progressEvent,
							 int _sizeEvent,
							 Object _tag, 
							 int _eventId,
							 GrowableOutputStream _buffer )
	{
	
			state = 2; // receiving
			owner = _owner;
			tag = _tag;
			
			startEvent = _startEvent;
		  errorEvent = _errorEvent;
		  progressEvent = _progressEvent;
		  sizeEvent = _sizeEvent;
		  
		  eventId = _eventId;
		  buffer = _buffer;
		  
		  this.url = url;
		  
	} // constructor Sorter
	
	private Sorter() {} // constructor hidden
	
	public static void swap( final Object arr[], final int i, final int j ) {
		
		final Object tmp = arr[i];
		
		arr[i] = arr[j];
		arr[j] = tmp;
		
	} // swap
	
	/**
	 * The recursive form sorts into its second array using the first as scratch, hence the swapped
	 * call. The sorted result ends in src and dest is overwritten. Both must hold the same items
	 * in [0, numItems).
	 */
	public static void mergeSort( Object src[], int numItems, Object dest[], final Comparator comp ) {
    //
    // run mergesort with array indices
    //
    mergeSort( dest, src, 0, numItems, 0, comp );
    
	} // mergeSort

	public static void mergeSort( Object src[], int numItems, Object dest[] ) {
    //
    // run mergesort with array indices
    //
    mergeSort( dest, src, 0, numItems, 0 );
    
	} // mergeSort
	 
 /**
  * Orders by Indexer.indexOf, largest first: an item moves ahead of its neighbour only when
  * indexOf returns a positive value. Ties keep their input order.
  */
 public static void mergeSort( final Object src[], final Object dest[],
                               int low,
                               int high,
                               final int off )
 {
	
	 final int length = high - low;
	
	 // Insertion sort on smallest arrays
	 if( length < 7 ) {
		
		 for( int i = low; i < high; i++ )
		
		 for( int j = i; j > low && ((Indexer)dest[ j ]).indexOf( dest[ j-1 ] ) > 0; j-- ) {
			
				swap( dest, j, j - 1 );
			
		 } // for j
		
		 return;
		
	 } // if
	
	 // Recursively sort halves of dest into src
	 final int destLow = low;
	 final int destHigh = high;
	 
	 // off maps dest indices into src; from the public entry points it is always 0.
	 low += off;
	 high += off;
	 
	 // The unsigned shift keeps the midpoint right even if low + high overflows int.
	 final int mid = ( low + high ) >>> 1;
	 mergeSort( dest, src, low, mid, -off );
	 mergeSort( dest, src, mid, high, -off );
	 
	 // If list is already sorted, just copy from src to dest. This is an
	 // optimisation that results in faster sorts for nearly ordered lists.
	 if( ((Indexer)src[ mid ]).indexOf( src[ mid - 1 ] ) <= 0 ) {
		
		 System.arraycopy( src, low, dest, destLow, length );
		 
		 return;
		
	 } // if
	
	 // Merge sorted halves (now in src) into dest
	 for( int i = destLow, p = low, q = mid; i < destHigh; i++ ) {
		
		 // Taking from the left half on ties keeps the sort stable.
		 if( q >= high || p < mid && ((Indexer)src[ q ]).indexOf( src[ p ] ) <= 0 ) {
			
				dest[ i ] = src[ p++ ];
			
		 } else {
			
				dest[ i ] = src[ q++ ];
			
		 } // if
		
	 } // for i
	
 } // mergeSort

 /**
  * Same algorithm as the Indexer variant, ordered by comp: a positive compare(a, b) puts a before
  * b.
  */
 public static void mergeSort( final Object src[], final Object dest[],
                               int low,
                               int high,
                               final int off,
                               final Comparator comp )
 {
	
	 final int length = high - low;
	
	 // Insertion sort on smallest arrays
	 if( length < 7 ) {
		
		 for( int i = low; i < high; i++ )
		
		 for( int j = i; j > low && comp.compare( dest[ j ], dest[ j - 1 ] ) > 0; j-- ) {
			
				swap( dest, j, j - 1 );
			
		 } // for j
		
		 return;
		
	 } // if
	
	 // Recursively sort halves of dest into src
	 final int destLow = low;
	 final int destHigh = high;
	 
	 low += off;
	 high += off;
	 
	 final int mid = ( low + high ) >>> 1;
	 mergeSort( dest, src, low, mid, -off, comp );
	 mergeSort( dest, src, mid, high, -off, comp );
	 
	 // If list is already sorted, just copy from src to dest. This is an
	 // optimisation that results in faster sorts for nearly ordered lists.
	 if( comp.compare( src[ mid ], src[ mid - 1 ] ) <= 0 ) {
		
		 System.arraycopy( src, low, dest, destLow, length );
		 
		 return;
		
	 } // if
	
	 // Merge sorted halves (now in src) into dest
	 for( int i = destLow, p = low, q = mid; i < destHigh; i++ ) {
		
		 if( q >= high || p < mid && comp.compare( src[ q ], src[ p ] ) <= 0 ) {
			
				dest[ i ] = src[ p++ ];
			
		 } else {
			
				dest[ i ] = src[ q++ ];
			
		 } // if
		
	 } // for i
	
 } // mergeSort	
	
	HttpConnection connection;
  InputStream input;
  
  OutputStream output;
  
  public GrowableOutputStream buffer;
  int state;
  
  public int contentLength;
  String url;
  public boolean cancelled;
  
} // class Sorter
