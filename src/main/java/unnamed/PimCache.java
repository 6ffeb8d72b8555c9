package unnamed;

/**
 * Lets go of the contact lists that the mail screens hold while addresses are picked (holder bit
 * 8 of PimLocator), once those screens are closed.
 */
public final class PimCache
{
	public static void flush()
	{
		PimLocator locator = PimLocator.getInstance();
		// Does nothing when there is no PimLocator.
		if (locator != null)
		{
			// The load comes before the release; both are passed holder bit 8.
			locator.loadRecords(1, 0, 8);
			locator.releaseSummary(0, 8);
		}
	}
}
