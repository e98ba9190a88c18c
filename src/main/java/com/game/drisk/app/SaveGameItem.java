/*
 * Pairs a loaded SaveGame with its file, giving the list its display name, modification time and
 * sort order.
 */
package com.game.drisk.app;

import com.game.drisk.SaveGame;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public class SaveGameItem implements Comparable<SaveGameItem>
{
    private final SaveGame saveGame;
    private final File saveFile;
    
    public SaveGameItem(SaveGame saveGame, File fileName)
    {
        this.saveGame = saveGame;
        this.saveFile = fileName;
    }
    
    /**
     * Orders items by the files' abstract paths, so they sort by path string.
     */
    public int compareTo(SaveGameItem item)
    {
        return saveFile.compareTo(item.getSaveFile());
    }
    
    public String getMap()
    {
        return saveGame.getMap();
    }
    
    public String getModified()
    {
        // Formats the file's last-modified time with a medium date and a short time in the default
        // locale.
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM,DateFormat.SHORT,Locale.getDefault()).format(
                new Date(saveFile.lastModified()));
    }
    
    public String getName()
    {
        String name = saveFile.getName();
        // Cuts at the last dot, so "a.b.sav" gives "a.b"; the name must contain a dot.
        return name.substring(0,name.lastIndexOf('.'));
    }
    
    public int[] getPlayerMap()
    {
        return saveGame.getPlayerMap();
    }
    
    public File getSaveFile()
    {
        return saveFile;
    }
    
    public SaveGame getSaveGame()
    {
        return saveGame;
    }
}
