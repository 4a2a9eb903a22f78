package ice.iblite;

/**
 * A control of a form. On submit the form sends, for every entry in document order, the pairs
 * getName(n)=getValue(n) for n below getNumValues(); a pair with a null name or value is skipped.
 */
interface FormEntry {

    /**
     * Number of name/value pairs the entry sends now.
     */
    int getNumValues();

    String getName(int n);

    String getValue(int n);

    /**
     * Restores the state the entry had when the document was loaded.
     */
    void reset();
}
