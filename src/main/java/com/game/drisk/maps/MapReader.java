/*
 * Builds a Map from an XML description read with an Android pull parser. XMLRead walks the tag
 * events once, holding the continent, territory and area currently open in local variables and
 * collecting closed ones in lists that are handed to their parent on each end tag. It also gathers
 * file-declared links, vertex outlines and mountain lines. Once the document ends, it parses the
 * troop map, stores the continents, then adds links between bordering territories and resolves the
 * file links by id. Cross-continent shared borders go into one continent path.
 */
package com.game.drisk.maps;

import android.content.res.AssetManager;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MapReader {
	
	/**
	 * Nesting is assumed to be continent > territory > area > vert, with link inside a territory,
	 * because each child reads the enclosing temp variable. Territory indexes count up across the
	 * whole file, while a continent's index is the number of continents already closed.
	 */
	public static void XMLRead(Map map, InputStream stream) throws XmlPullParserException, IOException {
		Continent tempContinent = null;
		Territory tempTerritory = null;
		Area tempArea = null;
		Rect tempBounds = null;
		int tTerritoryCount = 0, tAreaCount = 0;
		String temp;
		String tTroopsMap = "";
		String[] tTroopsStrings;
		int[] tTroopsValues;
		
		ArrayList<Continent> continentStack = new ArrayList<Continent>();
		ArrayList<Territory> continentTerritoryStack = new ArrayList<Territory>();
		ArrayList<Area> territoryAreaStack = new ArrayList<Area>();
		HashSet<Link> links = new HashSet<Link>();
		ArrayList<AreaPoint> tAreaPoints = new ArrayList<AreaPoint>();
		ArrayList<Line> mountainLineStack = new ArrayList<Line>();
		Path newContinentPath = new Path();
		
		XmlPullParser xpp = Xml.newPullParser();
	    xpp.setInput(stream, null);
	    // Steps off START_DOCUMENT so the loop begins at the first real event.
	    xpp.next();
	    int eventType = xpp.getEventType();
	    while (eventType != XmlPullParser.END_DOCUMENT) {
	    	if(eventType == XmlPullParser.START_TAG) {
	    		if(xpp.getName().equals("map")) {
	    			tTroopsMap = xpp.getAttributeValue("drisk", "troopMap");
	    			map.setSize(getIntAttribute(xpp.getAttributeValue("drisk", "width"), 0),
	    					getIntAttribute(xpp.getAttributeValue("drisk", "height"), 0));
	    			map.setOrientation(xpp.getAttributeValue("drisk", "orientation"));
	    		}
	    		else if(xpp.getName().equals("continent")) {
	    			// Territories are attached only when the continent's end tag arrives.
	    			tempContinent = new Continent(continentStack.size(), xpp.getAttributeValue("drisk", "name"), getIntAttribute(xpp.getAttributeValue("drisk", "bonus"), 0));
	    		}
	    		else if(xpp.getName().equals("territory")) {
	    			// A territory with no id attribute gets id -1.
	    			tempTerritory = new Territory(getIntAttribute(xpp.getAttributeValue("drisk", "id"), -1), tTerritoryCount, tempContinent);
	    			tempTerritory.setCenter(new Point(getIntAttribute(xpp.getAttributeValue("drisk", "centerx"), 0), getIntAttribute(xpp.getAttributeValue("drisk", "centery"), 0)));

	    			// A fresh empty Rect (all zeros) that expandBounds will initialise on the
	    			// first vertex.
	    			tempBounds = new Rect();
	    			tTerritoryCount++;
	    		}
	    		else if(xpp.getName().equals("area")) {
	    			tempArea = new Area(tempTerritory);
	    			tAreaCount++;
	    		}
	    		else if(xpp.getName().equals("link")) {
	    			// The link's source is the enclosing territory's id; control coordinates
	    			// default to Integer.MIN_VALUE when absent. Territory objects are filled in
	    			// later by populateLinks.
	    			links.add(new Link(tempTerritory.id, getIntAttribute(xpp.getAttributeValue("drisk", "target"), -1),
	    					getIntAttribute(xpp.getAttributeValue("drisk", "controlx"), Integer.MIN_VALUE),
	    					getIntAttribute(xpp.getAttributeValue("drisk", "controly"), Integer.MIN_VALUE)));
	    		}
	    		else if(xpp.getName().equals("vert")) {
	    			AreaPoint newPoint = new AreaPoint(getIntAttribute(xpp.getAttributeValue("drisk", "x"), 0),
	    					getIntAttribute(xpp.getAttributeValue("drisk", "y"), 0), getBooleanAttribute(xpp.getAttributeValue("drisk", "mountain"), false));
	    			
	    			// two consecutive mountain vertices form a mountain line
	    			if(newPoint.isMountain() && tAreaPoints.size() > 0 && tAreaPoints.get(tAreaPoints.size() - 1).isMountain())
	    				mountainLineStack.add(new Line(tAreaPoints.get(tAreaPoints.size() - 1), newPoint));
	    			
	    			// Bounds grow per vertex across all of the territory's areas, since tempBounds
	    			// is reset only at a territory start tag.
	    			expandBounds(tempBounds, newPoint.x, newPoint.y);
	    			tAreaPoints.add(newPoint);
	    		}
	    	}
	    	else if(eventType == XmlPullParser.END_TAG) {
	    		if(xpp.getName().equals("continent")) {
	    			tempContinent.setTerritories(continentTerritoryStack.toArray(new Territory[continentTerritoryStack.size()]));
	    			continentTerritoryStack.clear();
	    			continentStack.add(tempContinent);
	    		}
	    		else if(xpp.getName().equals("territory")) {
	    			tempTerritory.setAreas(territoryAreaStack.toArray(new Area[territoryAreaStack.size()]));
	    			tempTerritory.setBounds(tempBounds);
	    			territoryAreaStack.clear();
	    			continentTerritoryStack.add(tempTerritory);
	    		}
	    		else if(xpp.getName().equals("area")) {
	    			// close the outline: last and first vertex may also form a mountain line
	    			if(tAreaPoints.get(0).isMountain() && tAreaPoints.get(tAreaPoints.size() - 1).isMountain())
	    				mountainLineStack.add(new Line(tAreaPoints.get(tAreaPoints.size() - 1), tAreaPoints.get(0)));
	    			
	    			tempArea.setVerts(tAreaPoints.toArray(new AreaPoint[tAreaPoints.size()]));
	    			tAreaPoints.clear();
	    			territoryAreaStack.add(tempArea);
	    		}
	    	}
	        eventType = xpp.next();
	    }
	    
	    temp = tTroopsMap;
		// A troop map such as "3,3,4" becomes {3, 3, 4}; any non-numeric entry makes
		// Integer.parseInt throw.
		tTroopsStrings = temp.split(",");
		tTroopsValues = new int[tTroopsStrings.length];
		for(int i = 0; i < tTroopsStrings.length; i++)
			tTroopsValues[i] = Integer.parseInt(tTroopsStrings[i]);
		map.setAttributes(tTroopsValues, tAreaCount);
		
		// Continents are stored before link generation, which looks territories up through the
		// map.
		map.setContinents(continentStack.toArray(new Continent[continentStack.size()]), tTerritoryCount);
		
		generateBorderLinks(links, map);
		populateLinks(links, map, newContinentPath);
		// Indexes follow the HashSet's iteration order, so they are assigned only after every link
		// has been added.
		Link[] tLinks = links.toArray(new Link[links.size()]);
		for(int i = 0; i < tLinks.length; i++)
			tLinks[i].setIndex(i);
		map.setLinks(tLinks);
		map.setContinentPath(newContinentPath);
		
		map.setMountainLines(mountainLineStack.toArray(new Line[mountainLineStack.size()]));
	}
	
	/**
	 * An empty Rect has left == right, so the first point sets an 8-pixel box around it. Example:
	 * (100,50) gives (96,46,104,54); a later (120,40) then moves right to 120 and top to 40.
	 */
	private static void expandBounds(Rect bounds, int x, int y) {
		if(bounds.left == bounds.right)
			bounds.set(x - 4, y - 4, x + 4, y + 4);
		else {
			if(x < bounds.left)
				bounds.left = x;
			if(y < bounds.top)
				bounds.top = y;
			if(x > bounds.right)
				bounds.right = x;
			if(y > bounds.bottom)
				bounds.bottom = y;
		}
	}
	
	/**
	 * A missing attribute yields the default; a present but non-numeric one throws
	 * NumberFormatException.
	 */
	private static int getIntAttribute(String attribute, int defaultValue) {
		int value;
		if(attribute != null)
			value = Integer.parseInt(attribute);
		else
			value = defaultValue;
		return value;
	}
	
	/**
	 * Boolean.parseBoolean returns true only for "true" in any case, so any other present value
	 * reads as false.
	 */
	private static boolean getBooleanAttribute(String attribute, boolean defaultValue) {
		boolean value;
		if(attribute != null)
			value = Boolean.parseBoolean(attribute);
		else
			value = defaultValue;
		return value;
	}
	
	public static void createFromAsset(Map map, String mapName, AssetManager assets) throws Exception {
		// Example: mapName "world" opens "maps/world.xml" from the app assets.
		InputStream stream = assets.open("maps/" + mapName + ".xml");
		XMLRead(map, stream);
	}
	
	public static void createFromExternal(Map map, String fileName) throws Exception {
		InputStream stream = new FileInputStream(new File(fileName));
		XMLRead(map, stream);
	}
	
	/**
	 * Every ordered pair is tested, so each bordering pair is offered to the set in both
	 * directions, with the last flag false.
	 */
	private static void generateBorderLinks(HashSet<Link> allLinks, Map map) {
		Link newLink;
		Territory[] territories = map.getTerritories();
		for(int i = 0; i < territories.length; i++) {
			for(int j = 0; j < territories.length; j++) {
				if(i != j && territories[i].borders(territories[j])) {
					newLink = new Link();
					newLink.setParameters(territories[i], territories[j], false);
					allLinks.add(newLink);
				}
			}
		}
	}
	
	private static void addToContinentBorders(Territory t1, Territory t2, Path continentPath) {
		// Only pairs on different continents contribute, so the path traces continent boundaries.
		if(t1.getContinent() != t2.getContinent()) {
			Path[] paths = t1.getContinentPaths(t2);
			for(int i = 0; i < paths.length; i++)
				continentPath.addPath(paths[i]);
		}
	}
	
	private static void populateLinks(HashSet<Link> allLinks, Map map, Path continentPath) {
		Territory t1;
		Territory t2;
		for(Link link : allLinks) {
			if(link.getT1() == null) {
				// links read from the file only know territory ids; resolve them here
				t1 = map.getTerritoryFromID(link.getId1());
				t2 = map.getTerritoryFromID(link.getId2());
				// The third flag is true when the two territories share no border.
				link.setParameters(t1, t2, !t1.borders(t2));
				addToContinentBorders(t1, t2, continentPath);
			}
			else
				addToContinentBorders(link.getT1(), link.getT2(), continentPath);
		}
	}

}
