/*
 * Builds a two-by-two grid map from inline XML, writes it to the cache folder, and loads it
 * through the external-map setting to check how Map derives borders and links. verts turns a
 * space-separated list of "x,y" points into vert elements, and a trailing m on a point marks it as
 * a mountain vertex.
 */
package com.game.drisk.maps;

import com.game.drisk.SettingsManager;
import com.game.drisk.TestSupport;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MapTest {
	/**
	 * Territories 0–1, 0–2 and 1–3 share whole edges. Territories 2–3 share an edge that runs
	 * through the mountain point 100,150. Territories 1–2 and 0–3 meet only at the corner 100,100,
	 * and territory 0 carries a file link to 3.
	 */
	private static final String MAP = "<map xmlns:d='drisk' d:width='200' d:height='200' d:troopMap='10'>"
			+ "<continent d:name='North' d:bonus='2'>"
			+ "<territory d:id='0' d:centerx='50' d:centery='50'><area>" + verts("0,0 100,0 100,100 0,100") + "</area><link d:target='3'/></territory>"
			+ "<territory d:id='1' d:centerx='150' d:centery='50'><area>" + verts("100,0 200,0 200,100 100,100") + "</area></territory>"
			+ "</continent><continent d:name='South' d:bonus='1'>"
			+ "<territory d:id='2' d:centerx='50' d:centery='150'><area>" + verts("0,100 100,100 100,150m 100,200 0,200") + "</area></territory>"
			+ "<territory d:id='3' d:centerx='150' d:centery='150'><area>" + verts("100,100 200,100 200,200 100,200 100,150m") + "</area></territory>"
			+ "</continent></map>";

	private static String verts(String points) {
		StringBuilder xml = new StringBuilder();
		for (String p : points.split(" "))
			xml.append("<vert d:x='").append(p.split(",")[0]).append("' d:y='").append(p.split(",")[1].replace("m", ""))
					.append(p.endsWith("m") ? "' d:mountain='true'/>" : "'/>");
		return xml.toString();
	}

	/**
	 * Territories border where they share an edge (two vertices in a row); a shared corner or an
	 * edge with a mountain vertex is no border; a file link joins any two, shown as a sea link.
	 */
	@Test
	public void bordersComeFromSharedEdgesAndFileLinks() throws Exception {
		TestSupport.freshApp();
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "grid.xml");
		try (FileWriter out = new FileWriter(file)) {
			out.write(MAP);
		}
		// Map(null, "external") is given the file through this preference. commit writes the value
		// at once, before Map is built.
		SettingsManager.getPreferences().edit().putString("map_file_external", file.getPath()).commit();
		Map map = new Map(null, "external");

		Territory[] t = map.getTerritories();
		assertEquals(4, t.length);
		assertEquals("South", t[3].getContinent().getName());
		assertEquals(1, t[3].getContinent().getBonus());
		// There are four links: the three clean shared edges plus the file link. The mountain edge
		// between 2 and 3 and the two corner contacts add none.
		assertEquals(4, map.getLinks().length);
		// getLink(a, b) gives a link index and getLink(index) gives the link itself; a border from
		// a shared edge is not drawn.
		assertFalse(map.getLink(map.getLink(t[0], t[1])).isVisible());
		assertFalse(map.getLink(map.getLink(t[2], t[0])).isVisible());
		assertFalse(map.getLink(map.getLink(t[1], t[3])).isVisible());
		// The file link counts from either end, asked here as 3 to 0, and it is drawn as a sea
		// link.
		assertTrue(map.getLink(map.getLink(t[3], t[0])).isVisible());
		// -1 means no link at all; 1 and 2 touch only at 100,100.
		assertEquals(-1, map.getLink(t[1], t[2]));
		assertEquals(-1, map.getLink(t[2], t[3]));
		// Territory 0 links to 1 and 2 through edges and to 3 through the file link; territory 2
		// links only to 0.
		assertEquals(3, map.getLinksFrom(t[0]).length);
		assertEquals(1, map.getLinksFrom(t[2]).length);
	}
}
