/*
 * Moves a game snapshot between an Android Bundle and a file on external storage using Java object
 * serialization. populateBundle copies live Game state into a Bundle, the constructor copies that
 * Bundle into fields, and toFile writes the resulting object. fromFile reads an object back, and
 * loadBundle writes its fields into a Bundle under the same keys. The key strings in
 * populateBundle, the constructor and loadBundle must stay identical, or a restored Bundle
 * silently lacks that value.
 */
package com.game.drisk;

import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class SaveGame implements Serializable {
	
	/**
	 * Must stay unchanged for existing save files to load; a different value makes readObject
	 * throw InvalidClassException for files written earlier.
	 */
	private static final long serialVersionUID = 4529543118538528438L;
	
	/**
	 * These field names and types form the serialized layout, so renaming or retyping one changes
	 * what older save files can supply.
	 */
	private String map_name;
	private int[] map_ownership;
	private int[] map_troops;
	private int[] map_players;
	private String[] map_cards;
	
	private int turn;
	private int stage;
	private int available_troops;
	private int card_set;
	
	/**
	 * Takes a Bundle filled by populateBundle; absent int keys read as 0 and absent arrays or
	 * strings as null.
	 */
	public SaveGame( Bundle state) {
		map_name = state.getString( "map_name");
		map_ownership = state.getIntArray( "map_ownership");
		map_troops = state.getIntArray( "map_troops");
		map_players = state.getIntArray( "map_players");
		map_cards = state.getStringArray( "map_cards");

		turn = state.getInt( "turn");
		stage = state.getInt( "stage");
		available_troops = state.getInt( "available_troops");
		card_set = state.getInt( "card_set");
	}
	
	/**
	 * Throws IOException when external storage is not mounted, before the file is opened.
	 */
	public static SaveGame fromFile( String path) throws IOException, ClassNotFoundException {
		if( !Environment.getExternalStorageState().equals( Environment.MEDIA_MOUNTED)) {
			throw new IOException( "media unavailable");
		}
		File file = new File( path);
		FileInputStream fis = new FileInputStream( file);
		ObjectInput input = new ObjectInputStream( new BufferedInputStream( fis)) {
			@Override
			protected Class<?> resolveClass( ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				// Only SaveGame, int[], String[] and String resolve; any other class named in the
				// stream ends reading with InvalidClassException before it is loaded.
				String name = desc.getName();
				if( !name.equals( SaveGame.class.getName())
						&& !name.equals( int[].class.getName())
						&& !name.equals( String[].class.getName())
						&& !name.equals( String.class.getName())) {
					throw new InvalidClassException( name, "unexpected class in save file");
				}
				return super.resolveClass( desc);
			}
		};
		SaveGame saved = (SaveGame)input.readObject();
		input.close();
		return saved;
	}
	
	public static void populateBundle( Bundle state, Game game, String map_name, int[] map_players) {
		state.putString( "map_name", map_name);
		state.putIntArray( "map_ownership", game.getMap().getOwnershipMap());
		// The troop array is stored after passing through the map's flipIfCapital, and loadBundle
		// hands it back exactly as stored.
		state.putIntArray( "map_troops", game.getMap().flipIfCapital( game.getMap().getTroopMap()));
		state.putIntArray( "map_players", map_players);
		state.putStringArray( "map_cards", game.getMap().getCardMap());
		
		state.putInt( "turn", game.getTurn());
		state.putInt( "stage", game.getStage());
		state.putInt( "available_troops", game.getWorkingTroops());
		state.putInt( "card_set", game.getCardSet());
	}
	
	/**
	 * Builds a SaveGame from the Bundle and writes it as one serialized object; fails with
	 * IOException when external storage is not mounted.
	 */
	public static void toFile( String path, Bundle state) throws IOException {
		if( !Environment.getExternalStorageState().equals( Environment.MEDIA_MOUNTED)) {
			throw new IOException( "media unavailable");
		}
		File file = new File( path);
		Log.v( "drisk", file.getPath() + " , " + file.getName() + " , " + file.getParent());
		Log.v( "drisk", path);
		file.createNewFile();
		SaveGame state_map = new SaveGame( state);
		
		
		// Opening the stream truncates any existing file, so an earlier save at the same path is
		// replaced.
		FileOutputStream fos = new FileOutputStream( file);
		ObjectOutput output = new ObjectOutputStream( new BufferedOutputStream( fos));
		output.writeObject( state_map);
		output.close();
	}
	

	public String getMap() {
		return map_name;
	}
	
	public int[] getPlayerMap() {
		return map_players;
	}
	
	/**
	 * Populates the given bundle with the saved values.
	 * @param state
	 */
	public void loadBundle( Bundle state) {
		state.putString( "map_name", this.map_name);
		state.putIntArray( "map_ownership", this.map_ownership);
		state.putIntArray( "map_troops", this.map_troops);
		state.putIntArray( "map_players", this.map_players);
		state.putStringArray( "map_cards", this.map_cards);
		
		state.putInt( "turn", this.turn);
		state.putInt( "stage", this.stage);
		state.putInt( "available_troops", this.available_troops);
		state.putInt( "card_set", this.card_set);
	}
	
	@Override
	public String toString() {
		return "SaveGame[turn:"+this.turn+", stage:"+this.stage+"]";
	}

}
