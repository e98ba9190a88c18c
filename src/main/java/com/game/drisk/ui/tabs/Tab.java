/*
 * A tab header view that draws a side bar coloured by whether it is the current tab, plus a
 * centred icon chosen by its view id. It forwards list-screen events to a TabContent picked by
 * that same id. The icon is chosen in the constructor, but the content object is created only when
 * setParent supplies the OnlineListActivity, so setParent must run before any method that forwards
 * to tabContent. doneLoading also uses the shared reload button's enabled state to decide what to
 * do with loaded games for the invites and messages tabs.
 */
package com.game.drisk.ui.tabs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.game.drisk.R;
import com.game.drisk.app.DipActivity;
import com.game.drisk.app.OnlineListActivity;
import com.game.drisk.db.DatabaseAdapter;
import com.game.drisk.multi.GameState;

public class Tab extends TextView {
	private Bitmap bitmap;
	/**
	 * Set by setCurrent and read by onDraw to pick between COLOR_ON and COLOR_OFF; setCurrent does
	 * not invalidate, so a change shows on the next draw.
	 */
	private boolean currentTab = false;
	private Paint paint;
	private OnlineListActivity onlineListActivity;
	private TabContent tabContent;

	private static final int COLOR_OFF = 0xFF888888;
	private static final int COLOR_ON = 0xFFAA0000;
	
	public Tab(Context context, AttributeSet attrs) {
		super(context, attrs);

		paint = new Paint();
		// This can run in the constructor because the View superclass constructor has already
		// applied the id from the layout attributes, and loadBitmap chooses the icon by that id.
		loadBitmap();
	}
	
    private void handleTabAction() {
    	getId();
    }
    
    private void initTabContent() {
    	// An id not in this chain leaves tabContent null, and doTab then returns false.
    	int id = getId();
    	
    	if (id == R.id.tab_invites) {
    		initTabInvites();
    	} else if (id == R.id.tab_messages) { 
    		initTabMessages();
    	} else if (id == R.id.tab_tournaments) {
    		initTournamentTab();
    	} else if (id == R.id.tab_profile) {
    		initTabProfile();
    	} else if (id == R.id.tab_friends) {
    		initTabFriends();
    	} else if (id == R.id.tab_leaderboards) {
    		initTabLeaderboards();
    	} else {
    		tabContent = null;
    	}
    }

	private void initTabFriends() {
		tabContent = new TabFriends(onlineListActivity);
	}	
	
	private void initTabInvites() {
		tabContent = new TabInvites(onlineListActivity);
	}
	
	private void initTabLeaderboards() {
		tabContent = new TabLeaderboard(onlineListActivity);
	}

	private void initTabMessages() {
		tabContent = new TabMessages(onlineListActivity);
	}

	private void initTabProfile() {
		tabContent = new TabProfile(onlineListActivity);
	}

	private void initTournamentTab() {
		tabContent = new TabTournament(onlineListActivity);
	}
	
	/**
	 * The profile tab uses the tab_stats drawable. An unknown id leaves bitmap null, so onDraw
	 * draws only the bar.
	 */
	private void loadBitmap() {
    	int id = getId();
    	
		if (id == R.id.tab_invites) {
			bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.tab_invites);
    	} else if (id == R.id.tab_messages) { 
    		bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.tab_messages);
    	} else if (id == R.id.tab_tournaments) {
			bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.tab_tournaments);
    	} else if (id == R.id.tab_friends) {
			bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.tab_friends);
    	} else if (id == R.id.tab_profile) {
			bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.tab_stats);
    	} else if (id == R.id.tab_leaderboards) {
			bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.tab_leaderboards);
    	}
	}
    
	/**
	 * Returns the content's answer, which is false unless the subclass overrides backKey;
	 * tabContent must already exist.
	 */
	public boolean backKey() {
		return tabContent.backKey();
	}
	
	/**
	 * Returns true once the content has filled the frame; with no content for this id it returns
	 * false and leaves the frame untouched.
	 */
	public boolean doTab(FrameLayout contentFrame) {
		boolean complete = false;
		
		if (tabContent != null) {
			tabContent.fillView(contentFrame);
			complete = true;
		} else {
			handleTabAction();
		}
		
		return complete;
	}

	/**
	 * games may be null, and then only the reload button is re-enabled (messages also runs
	 * textChanged). Otherwise the button's state picks the branch: launchRefresh disables it, so a
	 * disabled button leads to the refresh branch and an enabled one to the delete or thread
	 * branch.
	 */
	public void doneLoading(GameState[] games) {
		onlineListActivity.doSocialCounts();
		int id = getId();

    	if (id == R.id.tab_invites) {
    		View button = onlineListActivity.findViewById(R.id.reloadButton);
    		if (games == null) {
    			button.setEnabled(true);
    		} else {
    			if(!button.isEnabled()) {
    				button.setEnabled(true);
    				DatabaseAdapter db = DatabaseAdapter.getInstance();
    				// The fresh games are cached under type 3, the same type TabInvites queries.
    				db.cacheSyncGames(games, 3);
    			} else {
    				TabInvites invites = (TabInvites)tabContent;
    				// With the button still enabled, the games go to clearDeletes, which drops
    				// them from the cache and resets the selection.
    				invites.clearDeletes(games);
    			}
    			
    			tabContent.doneLoading();
    		}
    	} else if (id == R.id.tab_messages) { 
    		View button = onlineListActivity.findViewById(R.id.reloadButton);
    		TabMessages invites = (TabMessages)tabContent;
    		
    		if (games == null) {
    			button.setEnabled(true);
    			invites.textChanged();
    		} else {
    			if (!button.isEnabled()) {
    				button.setEnabled(true);
    			} else if (invites.getThreadSourceID() == -1) {
    				// Reads games[0], so a non-null array reaching this branch must not be empty.
    				invites.setThreadSourceID(games[0].getGameID());
    			} else {
    				invites.clearDeletes(games);
    			}
    			
    			tabContent.doneLoading();
    		}
    	}
	}
	
	public void launchButton(View button) {
		tabContent.launchButton(button);
	}
	
	/**
	 * Disables the reload button for invites, messages and friends, so doneLoading or the
	 * content's listener can re-enable it when the load ends; tournaments leave it enabled.
	 */
	public void launchRefresh(View button) {
		int id = getId();

    	if (id == R.id.tab_invites) {
    		button.setEnabled(false);
    	} else if (id == R.id.tab_messages) { 
    		button.setEnabled(false);
    	} else if (id == R.id.tab_tournaments) {
    	} else if (id == R.id.tab_friends) {
    		button.setEnabled(false);
    	}
		
		tabContent.launchRefresh(button);
	}
	
	public void launchSelect(View button) {
		getId();
		
		tabContent.launchSelect(button);
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		paint.setColor(currentTab ? COLOR_ON : COLOR_OFF);
		// The bar spans from one pixel below the top to one pixel above the bottom, and
		// DipActivity.dip(12) gives its right edge.
		canvas.drawRect(1, 1, DipActivity.dip(12), getHeight() - 1, paint);
		
		if (bitmap != null) {
			// Centres the icon: in a 100-pixel-wide tab, a 41-pixel bitmap starts at x = (100 -
			// 41) / 2 = 29, because integer division rounds down.
			canvas.drawBitmap(bitmap, (getWidth() - bitmap.getWidth()) / 2, (getHeight() - bitmap.getHeight()) / 2, null);
		}
	}
	
	public void onPause() {
		tabContent.onPause();
	}
	
	public void onRestore(Bundle bundle) {
		tabContent.onRestore(bundle);
	}
	
	public void onResume() {
		tabContent.onResume();
	}

	public void onSaveInstanceState(Bundle bundle) {
		tabContent.onSaveInstanceState(bundle);
	}
	
	public void setCurrent(boolean current) {
		currentTab = current;
	}
	
	/**
	 * Stores the activity that every TabContent constructor receives, then creates the content for
	 * this id.
	 */
	public void setParent(OnlineListActivity activity) {
		this.onlineListActivity = activity;
		initTabContent();
	}
}
