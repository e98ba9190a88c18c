/*
 * Adapter listing saved games in file order; each row shows the save's name, modified time, map
 * name and one coloured icon per player. The constructor sorts the given array in place, and
 * getView reads rows from that same array by position.
 */
package com.game.drisk.app;

import android.app.Activity;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.game.drisk.R;
import com.game.drisk.multi.MultiUtil;

import java.util.Arrays;

public class SaveAdapter extends ArrayAdapter<SaveGameItem>
{
    private LocalSaveActivity saveSelect;
    private SaveGameItem[] saves;
    
    public SaveAdapter(LocalSaveActivity saveSelect, int layout, SaveGameItem[] saves)
    {
        super(saveSelect, layout, saves);
        
        this.saveSelect = saveSelect;
        this.saves = saves;
        
        Arrays.sort(this.saves);
    }
    
    /**
     * map_files and map_names are parallel arrays; a file not found in map_files is shown as the
     * raw file string.
     */
    private String getMapRes(Resources res, String file)
    {
        String[] mapFiles = res.getStringArray(R.array.map_files);
        String[] mapNames = res.getStringArray(R.array.map_names);
        int index = MultiUtil.linearSearch(mapFiles, file);
        
        return index != -1 ? mapNames[index] : file;
    }
    
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Reuses a recycled row when one is given and inflates save_item only otherwise.
        View view = convertView;
        if (view == null)
            view = ((LayoutInflater)getContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.save_item, null);
        
        TextView textView = (TextView) view.findViewById(R.id.save_name);
        textView.setText(saves[position].getName());
        
        textView = (TextView) view.findViewById(R.id.save_date);
        textView.setText(saves[position].getModified());
        
        textView = (TextView) view.findViewById(R.id.save_map);
        textView.setText(parent.getResources().getString(R.string.map)+
            ": "+getMapRes(parent.getResources(),saves[position].getMap()));
        
        LinearLayout playerList = (LinearLayout) view.findViewById(R.id.player_list);
        // Recycled rows still hold the icons of their last save, so those icons are removed before
        // new ones are added.
        playerList.removeAllViews();
        // Index i is the player id and map[i] is its state, so a map of length 4 adds four icons.
        int[] map = saves[position].getPlayerMap();
        for (int i=0; i < map.length; i++)
            playerList.addView(new PlayerIcon(getContext(), i, map[i]));
        
        return view;
    }
}
