package unnamed;

/**
 * Carries an array of ContactEntry items as its causes; that array may be null.
 */
public final class CompositeException extends Throwable {

    public ContactEntry[] causes;

    public CompositeException() {
    }

    public CompositeException(ContactEntry[] causes) {
        this.causes = causes;
    }
}
