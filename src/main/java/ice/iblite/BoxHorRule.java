package ice.iblite;

import java.awt.Color;
import java.awt.Graphics;

/**
 * Box for display <HR> element.
 */
class BoxHorRule extends Box {
    private boolean solid;			// is it solid?
    private int widthSpec;			// the width specification (-ve means %)
    private int thickness;			// the rule thickness
    private int font_idx;                       // Font index

    /**
     * Create a new Horizontal Rule box. If solid is true the rule is
     * filled with no shading.
     */
    BoxHorRule(DocContainer doc, int size, int thickness, 
	       boolean solid, int font_idx) {
        super(doc);
	this.font_idx = font_idx;
        this.solid = solid;
        widthSpec = size;
	this.thickness = thickness;
        // -1 marks the height as not yet computed; layout sets it once from font metrics.
        height = -1;
    }

    /**
     * Set the color of the rule.
     * HR's need to be done specially because they surround their
     * element loosely not tightly.
     */
    void setColor(Color color) {
	// White is darkened twice and black is drawn as white.
	if (color.equals(Color.white)) color = color.darker().darker();
	if (color.equals(Color.black)) color = Color.white;

        super.setColor(color);
    }

    /**
     * Paint the rule, vertically centered in the box.
     */
    void paint(Graphics gr) {
	gr.setColor(color);
        // Centered vertically: height 20 and thickness 2 give offsetY 9.
        int offsetY = (height - thickness) / 2;
        if (solid) {
            gr.fillRect(0, offsetY, width, thickness);
        } else {
            gr.draw3DRect(0, offsetY, width - 1, thickness - 1, false);
        }
    }

    /**
     * Layout the rule into a new width
     */
    void layout(int width, boolean recurse) {
	int newWidth = width;
        if (widthSpec < 0) {
            // A negative spec is a percent: -50 at width 600 gives 300. Zero uses the full width.
            newWidth = (-width * widthSpec) / 100;
        } else if (widthSpec > 0) {
            newWidth = widthSpec;
        }
	if (height < 0) {
	    doc.getFont(font_idx);
	    int minHeight = doc.getFontMetrics(font_idx).getHeight() + 2;
	    // The box is at least 4 pixels taller than the rule: a font height of 14 gives 16, and a
	    // thickness of 20 gives 24.
	    if (thickness > minHeight - 4)
		minHeight = thickness + 4;
	    height = minHeight;
	}
	resize(newWidth, height);
    }
}
