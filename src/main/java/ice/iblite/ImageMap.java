package ice.iblite;

import java.net.URL;
import java.util.Vector;

/**
 * A collection of hotspots (shapes) for one image map.
 */
class ImageMap {


ImageMap(URL url)
{
	this.url = url;
	shapes = new Vector();
}


URL getUrl()
{
	return url;
}


void addRect(int left, int top, int right, int bottom, String url, String target)
{
	AreaRect rect = new AreaRect(left, top, right, bottom, url, target);
	shapes.addElement(rect);
}


void addCircle(int cx, int cy, int radius, String url, String target)
{
	AreaCircle circle = new AreaCircle(cx, cy, radius, url, target);
	shapes.addElement(circle);
}


/**
 * Initializes adding one polygonal shape.
 */
void startPolygon(String url, String target)
{
	// Starting again before endPolygon drops the unfinished polygon without adding it.
	polygon = new AreaPoly(url, target);
}


/**
 * Adds one polygon point.
 * Polygon must have been started with method startPolygon.
 */
void addVertex(int x, int y)
{
	// Vertices that arrive outside a startPolygon/endPolygon pair are ignored.
	if (polygon != null)
		polygon.addVertex(x, y);
}


/**
 * Completes a polygon.
 * Polygon must have been started with method startPolygon.
 */
void endPolygon()
{
	if (polygon != null)
		shapes.addElement(polygon);
	// Cleared so that endPolygon without a matching start adds nothing, and stray vertices are
	// dropped.
	polygon = null;
}


/**
 * Returns true if one of the hotspots is touched by the search point.
 */
boolean findShape(int x, int y, int width, int height)
{
	int nShapes = shapes.size();
	// The first matching shape wins, so shapes added earlier take priority where they overlap.
	for (int i=0; i<nShapes; i++)
	{
		AreaShape shape = (AreaShape)shapes.elementAt(i);
		if (shape.isInside(x, y, width, height))
		{
			// Kept for getLink and getTarget; a failed search leaves the previous hit in place.
			hit = shape;
			return true;
		}
	}
	return false;
}


String getLink()
{
	// hit is null until findShape has returned true at least once.
	return hit.getLink();
}


String getTarget()
{
	return hit.getTarget();
}


private AreaPoly polygon;
private AreaShape hit;
private Vector shapes;
private URL url;

}
