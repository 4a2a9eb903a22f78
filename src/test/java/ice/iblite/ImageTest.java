/*
 * Tests image boxes: sizes with and without a loaded image, client-side map areas, and server-side
 * ISMAP clicks. The setUp PNG is 200x100.
 */
package ice.iblite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

public class ImageTest {

    @Rule
    public TestSupport t = new TestSupport();

    @Before
    public void setUp() throws Exception {
        t.png("/pic.png", 200, 100);
    }

    @Test
    public void imagesTakeTheirSizeOrAnEmptyFrame() throws Exception {
        t.page("/images.html", "text/html", "<IMG SRC=pic.png> <IMG SRC=pic.png WIDTH=20 HEIGHT=10 HSPACE=3>"
            + " <IMG SRC=gone.png> <IMG SRC=gone.png WIDTH=50 HEIGHT=20>");
        t.open("/images.html");
        List<BoxImage> images = t.boxes(BoxImage.class);
        // HSPACE=3 adds 3 pixels on each side, so 20 becomes 26; a missing image with no size gets
        // a 32x32 frame, and with a size keeps 50x20.
        assertEquals("200x100 26x10 32x32 50x20", sizes(images));
    }

    private static String sizes(List<BoxImage> images) {
        StringBuilder sizes = new StringBuilder();
        for (BoxImage image : images)
            sizes.append(sizes.length() > 0 ? " " : "").append(image.width).append('x').append(image.height);
        return sizes.toString();
    }

    @Test
    public void clientMapAreasGiveTheirLinks() throws Exception {
        t.page("/map.html", "text/html", "<IMG SRC=pic.png USEMAP=\"#m\"><MAP NAME=m>"
            + "<AREA SHAPE=RECT COORDS=\"10,10,60,60\" HREF=rect.html>"
            + "<AREA SHAPE=CIRCLE COORDS=\"130,50,30\" HREF=circle.html TARGET=_top>"
            + "<AREA SHAPE=POLY COORDS=\"160,0,200,0,200,40\" HREF=poly.html>"
            + "<AREA SHAPE=RECT COORDS=\"0,90%,100%,100%\" HREF=percent.html></MAP>");
        t.open("/map.html");
        BoxImage image = t.boxes(BoxImage.class).get(0);
        assertEquals("rect.html", linkAt(image, 20, 50));
        // (150,60) is about 22 pixels from the circle's centre (130,50), inside its radius of 30.
        assertEquals("circle.html", linkAt(image, 150, 60));
        assertEquals("_top", image.getTarget());
        // In the triangle (160,0),(200,0),(200,40), the point (195,10) lies above the hypotenuse y
        // = x - 160.
        assertEquals("poly.html", linkAt(image, 195, 10));
        // On a 200x100 image, 90% and 100% turn the last rect into 0,90 to 200,100, which holds
        // (100,95).
        assertEquals("percent.html", linkAt(image, 100, 95));
        assertNull(linkAt(image, 70, 50));
        // (100,20) is about 42 pixels from the circle's centre, outside it.
        assertNull(linkAt(image, 100, 20));
        // At x=165 the hypotenuse is at y=5, so (165,30) falls outside the triangle.
        assertNull(linkAt(image, 165, 30));
    }

    private static String linkAt(BoxImage image, int x, int y) {
        // A click outside every area gives null.
        Box active = image.mouseClicked(x, y);
        if (active == null)
            return null;
        assertSame(image, active);
        return image.getLink();
    }

    @Test
    public void serverMapClickLoadsTheLinkWithThePoint() throws Exception {
        t.page("/ismap.html", "text/html", "<A HREF=\"/map\"><IMG SRC=pic.png ISMAP></A>");
        t.page("/map", "text/html", "mapped");
        t.open("/ismap.html");
        DocContainer doc = t.doc();
        Point at = t.boxes(BoxImage.class).get(0).getLocation();
        SwingUtilities.invokeAndWait(() -> doc.mouseReleased(new MouseEvent(doc, MouseEvent.MOUSE_RELEASED, 0, 0,
            at.x + 12, at.y + 34, 1, false)));
        t.waitFor();
        // ISMAP appends the click offset within the image, here 12,34, to the link's query.
        assertEquals(1, t.count("GET /map?12,34"));
        assertEquals(t.url("/map?12,34"), t.bean.getCurrentLocation());
    }
}
