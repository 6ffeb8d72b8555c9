package unnamed;

/* (non-Javadoc)
 * @see Small "struct" class to store five ints
 */
final class IntTuple {
    int valueOne;
    int valueTwo;
    int valueThree;
    int valueFour;
    int valueFive;

    /**
     * A plain holder for five values. The arguments are stored in the given order.
     */
    IntTuple(int one, int two, int three, int four, int five) {
        valueOne = one;
        valueTwo = two;
        valueThree = three;
        valueFour = four;
        valueFive = five;
    }
}
