/*
 * Shows leaderboard entries in a list, one row per entry, and colours the texts of the signed-in
 * player's own entry. populate is static, so any view with the same four text ids can be filled
 * from an entry.
 */
package com.game.drisk.ui.tabs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.game.drisk.R;
import com.game.drisk.app.OnlineActivity;

//------------------------------------------------------------------------------
public class LeaderboardAdapter extends ArrayAdapter<LeaderboardEntry>
{
    //== OBJECT FIELDS =========================================================

    private final OnlineActivity mActivity;
    private final int mResource;

    //== CONSTRUCTORS ==========================================================

    public LeaderboardAdapter(OnlineActivity activity, int resource)
    {
        super(activity, resource);
        mActivity = activity;
        mResource = resource;
    }

    //== BASE CLASS OVERRIDES ==================================================

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        LayoutInflater inflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on each call from the resource given to the constructor, without
        // attaching it to the parent.
        View view = inflater.inflate(mResource, parent, false);

        LeaderboardEntry leaderboardEntry = getItem(position);
        // Highlights the row when the entry's player ID equals the signed-in account's ID.
        populate(view, leaderboardEntry, leaderboardEntry.playerID == mActivity.getAccount().getID());
        return view;
    }

    //== PUBLIC METHODS ========================================================

    public static void populate(View container, LeaderboardEntry entry, boolean highlight)
    {
        // A rank of -1 shows "Unranked" and a score of Integer.MIN_VALUE shows "No score"; the
        // player ID text is never highlighted.
        setText(container, R.id.list_leaderboard_rank, (entry.rank == -1 ? "Unranked" : "#" + entry.rank), highlight);
        setText(container, R.id.list_leaderboard_name, entry.playerName, highlight);
        setText(container, R.id.list_leaderboard_score, (entry.score == Integer.MIN_VALUE ? "No score" : ("" + entry.score)), highlight);
        setText(container, R.id.list_leaderboard_player_id, "" + entry.playerID, false);
    }

    private static void setText(View container, int viewId, String text, boolean highlight)
    {
        TextView textView = (TextView)container.findViewById(viewId);
        textView.setText(text);
        // Opaque highlight colour for the own entry, opaque black for all others.
        textView.setTextColor(highlight ? 0xFFBD0000 : 0xFF000000);
    }
}
