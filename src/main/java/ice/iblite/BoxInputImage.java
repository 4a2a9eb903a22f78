package ice.iblite;

/**
 * An image that submits the form when clicked. During that submit it sends the clicked point as
 * name.x and name.y, or x and y when it has no name.
 */
class BoxInputImage extends BoxImage implements FormEntry {

    private FormInfo form;
    private String name;
    private boolean submitting;
    private int clickX, clickY;

    /**
     * A negative width or height means the size is taken from the image.
     */
    BoxInputImage(DocContainer doc, FormInfo form, String name, String value, String src,
                  int width, int height) {
        super(doc, src, width, height);
        this.form = form;
        this.name = name;
    }

    /**
     * Submits the form with the point, relative to the box. Returns null, as there is no link to
     * follow.
     */
    Box mouseClicked(int x, int y) {
        clickX = x;
        clickY = y;
        submitting = true;
        try {
            form.submit();
        } finally {
            submitting = false;
        }
        return null;
    }

    /**
     * Moving over the image does nothing.
     */
    Box mouseMoved(int x, int y) {
        return null;
    }

    public int getNumValues() {
        return submitting ? 2 : 0;
    }

    public String getName(int n) {
        String axis = n == 0 ? "x" : "y";
        return name != null ? name + "." + axis : axis;
    }

    public String getValue(int n) {
        return String.valueOf(n == 0 ? clickX : clickY);
    }

    /**
     * Nothing to restore.
     */
    public void reset() {
    }
}
