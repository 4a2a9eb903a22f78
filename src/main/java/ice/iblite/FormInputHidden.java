/*
 * A form entry with a single fixed name and value: the index argument is ignored and reset has
 * nothing to restore.
 */
package ice.iblite;

class FormInputHidden implements FormEntry {

    protected FormInfo form;
    private String name, value;

    FormInputHidden(FormInfo form, String name, String value) {
        this.form = form;
        this.name = name;
        this.value = value;
    }

    public int getNumValues() {
        return 1;
    }

    public String getName(int n) {
        return name;
    }

    public String getValue(int n) {
        return value;
    }

    public void reset() {
    }
}
