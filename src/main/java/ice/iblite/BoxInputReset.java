package ice.iblite;

/**
 * Box holding a button that resets the form. It never submits, so it sends nothing.
 */
class BoxInputReset extends BoxInputSubmit {

    BoxInputReset(DocContainer doc, FormInfo form, String name, String value) {
        super(doc, form, name, value);
    }

    protected void pressed() {
        form.reset();
    }
}
