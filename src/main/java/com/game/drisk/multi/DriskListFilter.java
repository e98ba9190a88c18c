/*
 * Holds game list filter settings and converts them to and from a stream. setFilter or
 * readFromStream fills the fields. writeToStream writes them in the same order that readFromStream
 * reads them: three booleans, the mode array, the map names, two deployment ints, then the fog,
 * supply, cards, combat, turn time and player count arrays. Each int array goes out as a count
 * followed by its entries, and each map name as a MultiUtil line. The getters return the stored
 * arrays themselves, not copies.
 */
package com.game.drisk.multi;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class DriskListFilter
{
	private boolean password;
	private boolean full;
	
	private boolean ai;
	
	private int mode[];
	
	private String map[];
	
	private int deploymentOwn;
	private int deploymentPlace;
	
	private int fog[];
	private int supply[];
	
	private int cards[];
	
	private int combat[];
	
	private int turnTime[];
	
	private int numPlayers[];
	
	/**
	 * Reads a count and then that many ints. The array starts at no more than 256 entries and
	 * doubles, capped at the count, each time it fills, so a large count only grows the array as
	 * values actually arrive. Example: a count of 600 starts at 256, grows to 512 at index 256 and
	 * to 600 at index 512, so the result holds exactly 600 entries. A negative count throws, and
	 * zero returns an empty array.
	 */
	private int[] readIntArray(DataInputStream dis) throws IOException
	{
		int loops = dis.readInt();
		
		if (loops < 0)
		{
			throw new IOException("invalid array length: " + loops);
		}
		
		if (loops == 0)
		{
			return new int[0];		
		}
		
		int[] values = new int[Math.min(loops, 256)];
		for (int i = 0; i < loops; i++)
		{
			if (i == values.length)
			{
				values = Arrays.copyOf(values, (int) Math.min((long) loops, values.length * 2L));
			}
			values[i] = dis.readInt();
		}
		
		return values;
	}
	
	public boolean getAI()
	{
		return ai;
	}
	
	public int[] getCards()
	{
		return cards;
	}
	
	public int[] getCombat()
	{
		return combat;
	}
	
	public int getDeploymentOwn()
	{
		return deploymentOwn;
	}
	
	public int getDeploymentPlace()
	{
		return deploymentPlace;
	}
	
	public int[] getFog()
	{
		return fog;
	}
	
	public boolean getFull()
	{
		return full;
	}
	
	public String[] getMap()
	{
		return map;
	}
	
	public int[] getMode()
	{
		return mode;
	}
	
	public int[] getNumPlayers()
	{
		return numPlayers;
	}
	
	public boolean getPassword()
	{
		return password;
	}
	
	public int[] getSupply()
	{
		return supply;
	}
	
	public int[] getTurnTime()
	{
		return turnTime;
	}
	
	public void readFromStream(DataInputStream dis) throws IOException
	{
		/* filter settings */
		password = dis.readBoolean();
		full = dis.readBoolean();
		
		ai = dis.readBoolean();
		
		mode = readIntArray(dis);
		
		int loops = dis.readInt();
		if (loops < 0)
		{
			throw new IOException("invalid array length: " + loops);
		}
		// Capacity is capped at 256 for the same reason as in readIntArray; the list still grows
		// to hold every name.
		ArrayList<String> maps = new ArrayList<String>(Math.min(loops, 256));
		for (int i = 0; i < loops; i++)
		{
			maps.add(MultiUtil.readLine(dis));
		}
		map = maps.toArray(new String[maps.size()]);
		
		deploymentOwn = dis.readInt();
		deploymentPlace= dis.readInt();
		
		fog = readIntArray(dis);
		supply = readIntArray(dis);
		
		cards = readIntArray(dis);
		
		combat = readIntArray(dis);
		
		turnTime = readIntArray(dis);
		
		numPlayers = readIntArray(dis);	
	}
	
	/**
	 * Stores the given arrays by reference, so later changes the caller makes to them show up in
	 * this filter and in what writeToStream sends.
	 */
	public void setFilter(boolean password, boolean full,
							boolean ai,
							int[] mode,
							String[] map,
							int deploymentOwn,
							int deploymentPlace,
							int[] fog,
							int[] supply,
							int[] cards,
							int[] combat,
							int[] turnTime,
							int[] numPlayers)
	{
		this.password = password;
		this.full  = full;
		this.ai = ai;
		this.mode = mode;
		this.map = map;
		this.deploymentOwn = deploymentOwn;
		this.deploymentPlace = deploymentPlace;
		this.fog = fog;
		this.supply = supply;
		this.cards = cards;
		this.combat = combat;
		this.turnTime = turnTime;
		this.numPlayers = numPlayers;
	}
	
	/**
	 * Only the booleans, maps, deployment values, turn times and player counts are shown; mode,
	 * fog, supply, cards and combat are left out, and "p" labels both the password flag and the
	 * player counts.
	 */
	public String toString()
	{
		return "DriskListFilter[p: " + password + ", f: " + full + " , a: " + ai + ", m: " + Arrays.toString(map) + 
				", dO: " + deploymentOwn + ", dP: " + deploymentPlace + ", t: " + Arrays.toString(turnTime) + ", p: " + Arrays.toString(numPlayers) + "]";
	}
	
	/**
	 * Each length is written before the array's bytes from MultiUtil.arrayIntToByte, matching the
	 * count that readIntArray reads first. A null array field fails here, because its length is
	 * read.
	 */
	public void writeToStream(DataOutputStream dos) throws IOException
	{
		dos.writeBoolean(password);
		dos.writeBoolean(full);
		
		dos.writeBoolean(ai);
		
		dos.writeInt(mode.length);
		dos.write(MultiUtil.arrayIntToByte(mode));
	
		dos.writeInt(map.length);
		for (String s :map)
		{
			MultiUtil.writeLine(dos, s);
		}
		
		dos.writeInt(deploymentOwn);
		dos.writeInt(deploymentPlace);
		
		dos.writeInt(fog.length);
		dos.write(MultiUtil.arrayIntToByte(fog));
		
		dos.writeInt(supply.length);
		dos.write(MultiUtil.arrayIntToByte(supply));
		
		dos.writeInt(cards.length);
		dos.write(MultiUtil.arrayIntToByte(cards));
		
		dos.writeInt(combat.length);
		dos.write(MultiUtil.arrayIntToByte(combat));
		
		dos.writeInt(turnTime.length);
		dos.write(MultiUtil.arrayIntToByte(turnTime));
		
		dos.writeInt(numPlayers.length);
		dos.write(MultiUtil.arrayIntToByte(numPlayers));
	}
}
