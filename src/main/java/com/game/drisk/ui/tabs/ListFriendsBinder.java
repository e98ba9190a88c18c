/*
 * Binds friendship rows from a cursor into a SimpleCursorAdapter list, handling the name and ID
 * views and leaving all others to the adapter. Each row names the other side of the friendship,
 * whichever column holds the signed-in account. Binding the name also sets the row's buttons and
 * shows a category header on the first row of each sortOrder group. Binding the ID sets a
 * long-press that opens a PlayerCard.
 */
package com.game.drisk.ui.tabs;

import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.game.drisk.R;
import com.game.drisk.ui.PlayerCard;

//------------------------------------------------------------------------------
public class ListFriendsBinder implements SimpleCursorAdapter.ViewBinder
{
    //== PRIVATE FIELDS ========================================================

    private final TabFriends mFriendsTab;

    //== CONSTRUCTORS ==========================================================
    
    public ListFriendsBinder(TabFriends friendsTab)
    {
        mFriendsTab = friendsTab;
    }

    //== OBJECT METHODS ========================================================

    //--------------------------------------------------------------------------
    /**
     * Modifies the title and add-delete button visibility based on the category
     */
    private void checkForCategory(View view, Cursor cursor)
    {
        // The bound view's grandparent must be the row's LinearLayout, or the cast fails.
        LinearLayout parent = ((LinearLayout)view.getParent().getParent());
        int sortOrder = cursor.getInt(cursor.getColumnIndex("sortOrder"));
        View titleBlock = parent.findViewById(R.id.friendBlock);
        View addButton = parent.findViewById(R.id.friendAdd);
        View deleteButton = parent.findViewById(R.id.friendDelete);

        // sortOrder also indexes R.array.friendship_types
        switch (sortOrder)
        {
        // 0 shows add, delete and the title block; 1 and 2 hide add; 3 also hides the title block;
        // any other value leaves the visibility a reused row already had.
        case 0:
            addButton.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.VISIBLE);
            titleBlock.setVisibility(View.VISIBLE);
            break;
        case 1:
            addButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.VISIBLE);
            titleBlock.setVisibility(View.VISIBLE);
            break;
        case 2:
            addButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.VISIBLE);
            titleBlock.setVisibility(View.VISIBLE);
            break;
        case 3:
            addButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.VISIBLE);
            titleBlock.setVisibility(View.GONE);
            break;
        }
        boolean showTitle = true;
        // The header shows only when this row's sortOrder differs from the row above, so headers
        // group correctly only if the cursor is ordered by sortOrder.
        if (cursor.getPosition() != 0)
        {
            // Stepping back and then forward puts the cursor back where the adapter, which keeps
            // using it after this call, expects it.
            cursor.moveToPrevious();
            if (sortOrder == cursor.getInt(cursor.getColumnIndex("sortOrder")))
                showTitle = false;
            cursor.moveToNext();
        }
        parent.findViewById(R.id.titleCategory).setVisibility(showTitle ? View.VISIBLE : View.GONE);
        if (showTitle)
        {
            TextView titleCategory = (TextView)parent.findViewById(R.id.titleCategoryLabel);
            // sortOrder must fall within the string array's bounds.
            titleCategory.setText(parent.getResources().getStringArray(R.array.friendship_types)[sortOrder]);
            titleCategory.setVisibility(View.VISIBLE);
        }
    }
    
    //== INTERFACE: ViewBinder =================================================

    @Override
    public boolean setViewValue(View view, Cursor cursor, int columnIndex)
    {
        boolean result = true;
        int self = mFriendsTab.getActivity().getAccount().getID();
        int userID = cursor.getInt(cursor.getColumnIndex("userID"));
        
        if (view.getId() == R.id.list_friendship_name)
        {
            // If the row's userID is the signed-in account, the friend columns hold the other
            // side; otherwise the user columns do.
            String columnName = (userID == self ? "friendName" : "userName");
            ((TextView)view).setText(cursor.getString(cursor.getColumnIndex(columnName)));
            checkForCategory(view, cursor);
        }
        else if (view.getId() == R.id.list_friendship_id)
        {
            // The same rule picks the other side's ID for the text and the player card.
            final int rowUserID = cursor.getInt(cursor.getColumnIndex(userID == self ? "friendID" : "userID"));
            ((TextView)view).setText("" + rowUserID);
            ((ViewGroup)view.getParent().getParent()).setOnLongClickListener(new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View v)
                {
                    // The listener is replaced on each bind, so a reused row opens the card for
                    // its current player.
                    new PlayerCard(mFriendsTab.getActivity(), rowUserID).loadAndShow();
                    return true;
                }
            });
        }
        else
            result = false;
        // Returning false lets the adapter bind the other views its default way.
        return result;
    }
    
}
