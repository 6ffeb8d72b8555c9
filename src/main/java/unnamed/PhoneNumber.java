/*
 * Holds a normalized phone number; toString joins the country name and the full number.
 */
package unnamed;

final class PhoneNumber {
	String localNumber;
	String fullNumber;
	int countryCode;
	String countryName;

	public final String toString() {
		return new StringBuffer().append(this.countryName).append(" ").append(
				this.fullNumber).toString();
	}
}
