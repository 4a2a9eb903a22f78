package ice.iblite;

import java.awt.Color;

/**
 * Settings shared by every document.
 */
class Document {

    // bit 1 turns optimized drawing off, bit 4 hides the vertical scroll bar
    static int DISABLE_FLAGS = 0;

    // the frame that last had focus
    static FrameInfo focusFrame;

    static Color getDefaultBackground() {
        return Color.white;
    }
}
