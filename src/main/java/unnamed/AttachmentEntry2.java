/*
 * Pairs an attachment file with a sequential id from a static counter and with its current
 * transfer.
 */
package unnamed;

final class AttachmentEntry2 {

	private static int idCounter = 0;
	
	public FilePath attachment;
	
	public int entryId;
	
	public Sorter task;
	
	public AttachmentEntry2( FilePath _attachment ) {
	
		entryId = idCounter ++;
		
		attachment = _attachment;
		
	} // constructor AttachmentEntry2	

} // class AttachmentEntry2
