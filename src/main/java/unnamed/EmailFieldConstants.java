/*
 * Shared tables of header field indices, header label strings, two colors and the indices of the
 * visible email fields, read by position.
 */
package unnamed;

public interface EmailFieldConstants
{

	/**
	 * Header field indices.
	 */
	public static final int[] fieldIndices = new int[]{
		0,
		1,
		2,
		3};

	/**
	 * Header labels.
	 */
	public static final String[] headerLabels = new String[]{
		"From: ",
		"To: ",
		"Cc: ",
		"Bcc: ",
		"Subject: ",
		"Priority: ",
		"Attachment: ",
		"",
		"",
		""
	};

	/**
	 * Color values.
	 */
	public static final int[] colors = new int[]{
		0xBBBBBB,
		0x356AAB};

	/**
	 * Email field indices.
	 */
	public static final int[] visibleFields = new int[]{
		0,
		1,
		2,
		3,
		4,
		8,
		9
	};

}
