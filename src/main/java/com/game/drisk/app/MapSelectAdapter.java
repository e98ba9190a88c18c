package com.game.drisk.app;

import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.game.drisk.R;
import com.game.drisk.SettingsManager;
import com.game.drisk.multi.MultiUtil;

/**
 * Gallery adapter for the map images. In local games, index 1 is the external map and indexes from
 * 2 upward carry an inclusion checkbox.
 */
public class MapSelectAdapter extends BaseAdapter
{
    public static final int EXTERNAL_MAP_INDEX = 1;

    public static final int FIRST_MAP_INDEX = 2;

    /**
     * The only maps that isMapAvailable allows in the free version.
     */
    private static final String[] FREE_MAPS =
    {
        "earth",
        "america",
        "asia",
        "simeon",
        "shattered",
        "biggame"
    };

    private Context context;

    private String[] mapFiles;

    private final boolean local;

    private CheckBox[] checks;

    private Integer[] images;

    /**
     * Constructor
     * 
     * @param c
     *            - The current context
     * @param local
     *            - Are we playing local game?
     */
    public MapSelectAdapter(Context c, final boolean local)
    {
        context = c;
        this.local = local;
        loadImages(context.getResources());
    }

    /**
     * @param mapFile
     * @return true if the map can be played in this version
     */
    public static boolean isMapAvailable(String mapFile)
    {
        return !Drisk.isFreeVersion() || MultiUtil.linearSearch(FREE_MAPS, mapFile) != -1;
    }

    /**
     * Creates integer array of drawable resource identifiers
     * 
     * @param resources
     *            - The Resources object to be used to obtain drawable resource
     *            identifiers
     */
    private void loadImages(Resources resources)
    {
        mapFiles = resources.getStringArray(R.array.map_files);
        checks = new CheckBox[mapFiles.length];

        // Online games drop the external-map entry. Everything after index 1 then shifts down by
        // one, so online indexes do not match the local ones.
        if (!local)
        {
            // This needs at least one entry in map_files, or the array size below is negative.
            String[] tempMapFiles = new String[mapFiles.length - 1];
            int tempMapFilesIndex = 0;

            for (int i = 0; i < mapFiles.length; i++)
                if (i != EXTERNAL_MAP_INDEX)
                {
                    tempMapFiles[tempMapFilesIndex] = mapFiles[i];
                    tempMapFilesIndex++;
                }

            mapFiles = tempMapFiles;
        }

        images = new Integer[mapFiles.length];

        for (int i = 0; i < mapFiles.length; i++)
            images[i] = resources.getIdentifier("map_" + mapFiles[i], "drawable", context.getPackageName());
    }

    /**
     * Gets the specified map inclusion CheckBox
     * 
     * @param index
     *            - Index of map
     * @return CheckBox corresponding to specified index
     */
    public CheckBox getCheck(int index)
    {
        // This is null until getView has built the checkbox at that position. Online it is always
        // null.
        return checks[index];
    }

    @Override
    public int getCount()
    {
        return images.length;
    }

    @Override
    public Object getItem(int index)
    {
        return index;
    }

    @Override
    public long getItemId(int index)
    {
        return index;
    }

    /**
     * Gets the filename of the specified map
     * 
     * @param index
     *            - Index of map
     * @return Map file corresponding to specified index
     */
    public String getMapFile(int index)
    {
        return mapFiles[index];
    }

    /**
     * Gets the index of specified map file (matches with image)
     * 
     * @param mapFile
     *            - File of map
     * @return Integer corresponding to index of map file
     */
    public int getMapIndex(String mapFile)
    {
        for (int i = 0; i < mapFiles.length; i++)
            if (mapFiles[i].equals(mapFile))
                return i;
        // An unknown file falls back to index 0.
        return 0;
    }

    /**
     * Sets up and returns the specified View for the map select Gallery
     * 
     * @param position
     *            - Position of View
     * @param convertView
     *            - The old View (not reused)
     * @param parent
     *            - The parent that this view will eventually be attached to
     * @return View corresponding to specified position
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        // Builds a new view for every call and never reuses convertView.
        FrameLayout layout = new FrameLayout(parent.getContext());

        ImageView imageView = new ImageView(parent.getContext());

        imageView.setImageResource(images[position]);
        imageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        imageView.setPadding(DipActivity.dip(12), 0, DipActivity.dip(12), 0);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);

        layout.addView(imageView);

        if (local && position == EXTERNAL_MAP_INDEX)
        {
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

            TextView textView = new TextView(parent.getContext());

            textView.setTextSize(12);
            textView.setLayoutParams(layoutParams);

            String mapFileExternal = SettingsManager.mapFileExternal();
            // With no external file set, a help string is shown. Otherwise only the part after the
            // last '/' is shown, so "/sd/maps/x.map" shows "x.map".
            textView.setText(mapFileExternal.equals("") ? parent.getContext().getResources().getString(R.string.help_settings_map_external) : mapFileExternal.substring(mapFileExternal.lastIndexOf('/') + 1));

            layout.addView(textView);
        }

        if (!isMapAvailable(mapFiles[position]))
        {
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.CENTER;

            ImageView imageLock = new ImageView(parent.getContext());

            imageLock.setLayoutParams(layoutParams);
            imageLock.setImageResource(R.drawable.padlock_map);
            imageLock.setScaleType(ImageView.ScaleType.FIT_XY);

            layout.addView(imageLock);
        }
        if (local && position >= FIRST_MAP_INDEX)
        {
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.TOP | Gravity.RIGHT;

            // Replaces any checkbox built earlier at this position, so getCheck returns the most
            // recent one.
            checks[position] = new CheckBox(parent.getContext());

            checks[position].setButtonDrawable(R.drawable.check);
            checks[position].setLayoutParams(layoutParams);
            checks[position].setChecked(SettingsManager.mapInclusion(mapFiles[position]));
            checks[position].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    SettingsManager.putMapInclusion(mapFiles[position], isChecked);
                }
            });

            layout.addView(checks[position]);
        }
        return layout;
    }
}
