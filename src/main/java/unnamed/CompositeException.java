/*
 * Throwable holding an array of Contact2 causes; the no-argument constructor leaves that array
 * null.
 */
package unnamed;

public final class CompositeException extends Throwable {

    public Contact2[] causes;

    public CompositeException() {
    }

    public CompositeException(Contact2[] causes) {
        this.causes = causes;
    }
}
