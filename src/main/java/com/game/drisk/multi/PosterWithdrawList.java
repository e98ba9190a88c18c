/*
 * Withdraws from a list of games chosen in MainOnlineActivity and counts the results for each
 * game. updateSuccess and updateError only count. donePosting hands both counts to the activity,
 * resets them to zero so a later post starts from fresh totals, and then posts the connection
 * runnable. A connection error posts the fail runnable and leaves the counts as they are.
 */
package com.game.drisk.multi;

import com.game.drisk.app.MainOnlineActivity;
import com.game.drisk.app.OnlineActivity;

public class PosterWithdrawList extends PosterWithdraw
{
	private int errorCount;
	private MainOnlineActivity moa;
	private int successCount;
	
	public PosterWithdrawList(MainOnlineActivity moa)
	{
		this.moa = moa;
		errorCount = 0;
		successCount = 0;
	}
	
	@Override
	public void alertBanned()
	{
		moa.runOnUiThread(OnlineActivity.getOverrideRunnable(moa, 1));
	}	

	@Override
	public void connectionError(Exception e)
	{
		moa.getHandler().post(moa.getFailRunnable());
	}
	
	@Override
	public void donePosting(int gameCount)
	{
		moa.setWithdrawResult(successCount, errorCount);
		successCount = 0;
		errorCount = 0;
		moa.getHandler().post(moa.getConnectionRunnable());
	}
	
	@Override
	public int getDriskID()
	{
		return moa.getAccount().getID();
	}
	

	@Override
	public int[] getGames()
	{
		return moa.getContextGames();
	}
	
	@Override
	public void promptUpdate(int version)
	{
		moa.runOnUiThread(OnlineActivity.getOverrideRunnable(moa, 0));
	}
	
	@Override
	public void updateError(int code)
	{
		errorCount++;
	}
	
	@Override
	public void updateSuccess(int result)
	{		
		successCount++;
	}
	
	
}
