/*
 * Parsed phone number; toString joins country name and full number.
 */
package unnamed;

final class PhoneNumberInfo {
	String countryName;

	String fullNumber;

	String localNumber;

	public final String toString() {
		return this.countryName + " " + this.fullNumber;
	}
}
