/*
 * Binds conversation and message rows from a cursor into a SimpleCursorAdapter list, handling four
 * view ids and leaving others to the adapter. Conversation rows show the other party's ID, a
 * background picked by the gameid column, a message count from DatabaseAdapter and the last update
 * time. Message rows show the sender name, or the local self label for the signed-in account, then
 * the message. "#number" references in the message become links that call TabMessages.launchLobby.
 */
package com.game.drisk.ui.tabs;

import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.game.drisk.R;
import com.game.drisk.db.DatabaseAdapter;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

//------------------------------------------------------------------------------
public class ListMessagesBinder implements SimpleCursorAdapter.ViewBinder
{
    //== PRIVATE FIELDS ========================================================

    private final TabMessages messagesTab;

    //== CONSTRUCTORS ==========================================================

    public ListMessagesBinder(TabMessages messagesTab)
    {
        this.messagesTab = messagesTab;
    }

    //== OBJECT METHODS ========================================================

    private SpannableString linkify(String prefix, String message)
    {
        // Only the message is scanned, so match offsets are shifted by the prefix length: with
        // prefix "Bob: " and message "see #42", the match at 4 to 7 becomes a span at 9 to 12 that
        // opens lobby 42.
        SpannableString ss = new SpannableString(prefix + message);
        // This matches references like "#123", which are parsed as game IDs. A number too large
        // for an int gets no link.
        Pattern p = Pattern.compile("(#\\d+)");
        Matcher m = p.matcher(message);
        if (m.find())
            do
            {
                final int gameID;
                try
                {
                    gameID = Integer.parseInt(m.group(1).substring(1));
                }
                catch (NumberFormatException e)
                {
                    // In a do-while, continue jumps to the loop condition, so scanning goes on
                    // after the number that could not be parsed.
                    continue;
                }
                ss.setSpan(new ClickableSpan()
                {
                    @Override
                    public void onClick(View widget)
                    {
                        messagesTab.launchLobby(gameID);
                    }
                }, m.start() + prefix.length(), m.end() + prefix.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            while (m.find(m.end()));
        return ss;
    }

    //== INTERFACE: ViewBinder =================================================

    @Override
    public boolean setViewValue(View view, Cursor cursor, int columnIndex)
    {
        boolean result = true;
        if (view.getId() == R.id.list_conversation_source)
        {
            // Add the highlight backgrounds
            LinearLayout parent = ((LinearLayout)view.getParent().getParent());
            // A gameid of -2 picks the plain selector and any other value picks the new-message
            // one.
            if (cursor.getInt(cursor.getColumnIndex("gameid")) == -2)
                parent.setBackgroundResource(R.drawable.conversation_selector);
            else
                parent.setBackgroundResource(R.drawable.conversation_new_selector);

            // Figure out what to put in the view (conversation id which != us)
            int sourceid = cursor.getInt(columnIndex);
            int id = sourceid;
            // When the bound column holds the signed-in account's ID, the other party is taken
            // from targetid.
            if (sourceid == messagesTab.getActivity().getAccount().getID())
                id = cursor.getInt(cursor.getColumnIndex("targetid"));
            ((TextView)view).setText(Integer.toString(id));
        }
        else if (view.getId() == R.id.list_conversation_counter)
        {
            int sourceid = cursor.getInt(columnIndex);
            int id = sourceid;
            if (sourceid == messagesTab.getActivity().getAccount().getID())
                id = cursor.getInt(cursor.getColumnIndex("sourceid"));
            // Adds the DatabaseAdapter counts for -2 and -1 with this ID and shows the sum in
            // brackets.
            int count = DatabaseAdapter.getInstance().getCountMessage(-2, id) + DatabaseAdapter.getInstance().getCountMessage(-1, id);
            ((TextView)view).setText("(" + count + ")");
        }
        else if (view.getId() == R.id.list_conversation_updated)
        {
            // The column holds seconds; widening to long before the multiply keeps the
            // milliseconds from overflowing int, which would happen for any value above 2,147,483.
            Date date = new Date(((long)cursor.getInt(columnIndex)) * 1000);
            Date now = new Date();
            DateFormat df;
            // For the same calendar day in the default time zone only a short time is shown;
            // otherwise a short date and time.
            if (date.getDate() == now.getDate() && date.getMonth() == now.getMonth() && date.getYear() == now.getYear())
                df = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
            else
                df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault());
            ((TextView)view).setText(df.format(date));
        }
        else if (view.getId() == R.id.list_message_text)
        {
            int sourceid = cursor.getInt(cursor.getColumnIndex("sourceid"));
            String endName = cursor.getString(columnIndex);
            // Own messages show the self label in the lighter grey, while others show the bound
            // column's name in a darker grey.
            if (sourceid == messagesTab.getActivity().getAccount().getID())
            {
                endName = messagesTab.getActivity().getResources().getString(R.string.chat_self);
                ((TextView)view).setTextColor(0xFF999999);
            }
            else
                ((TextView)view).setTextColor(0xFF666666);
            endName += ": ";
            TextView textView = (TextView)view;
            // The SPANNABLE buffer and LinkMovementMethod make the ClickableSpans respond to taps.
            textView.setText(linkify(endName, cursor.getString(cursor.getColumnIndex("message"))), TextView.BufferType.SPANNABLE);
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }
        else
            result = false;
        // Returning false lets the adapter bind the other views its default way.
        return result;
    }
}
