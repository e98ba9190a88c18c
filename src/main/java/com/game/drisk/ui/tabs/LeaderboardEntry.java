/*
 * Holds one leaderboard row in final fields, built either from given values or read from a binary
 * stream.
 */
package com.game.drisk.ui.tabs;

import com.game.drisk.multi.MultiUtil;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * This class represents a single entry in a leaderboard.
 */
public class LeaderboardEntry
{
    //== OBJECT FIELDS =========================================================
    
    public final int leaderboard;
    public final int rank;
    public final int score;
    public final int playerID;    
    public final String playerName;
    
    //== CONSTRUCTORS ==========================================================
    
    public LeaderboardEntry(int leaderboard, int rank, int score, int playerID, String playerName)
    {
        this.leaderboard = leaderboard;
        this.rank = rank;
        this.score = score;
        this.playerID = playerID;
        this.playerName = playerName;
    }

    public LeaderboardEntry(DataInputStream data) throws IOException
    {
        // Reads four big-endian ints in this order and then the name through MultiUtil.readLine; a
        // stream that ends early throws EOFException, which is an IOException.
        leaderboard = data.readInt();
        rank = data.readInt();
        score = data.readInt();
        playerID = data.readInt();
        playerName = MultiUtil.readLine(data);
    }
}
