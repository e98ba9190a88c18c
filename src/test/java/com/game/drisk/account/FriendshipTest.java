package com.game.drisk.account;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class FriendshipTest {
	/**
	 * The server's rows as the friends list reads them: a mirror row is dropped; a request is an
	 * invite when it names me as the friend and a sent one when it names me as the user; my
	 * accepted and blocked rows are friends and blocked; rows where another user blocked or
	 * accepted me are hidden (-1).
	 */
	@Test
	public void rowsSortIntoGroupsAndOnlyMineShow() {
		Friendship[] rows = FriendshipUtils.parseFriendships("[100:3:ann:101:3:bob:1][101:3:bob:100:3:ann:1]"
				+ "[102:2:cy:100:3:ann:0][100:3:ann:103:3:dee:0][100:3:ann:104:3:eve:2]"
				+ "[105:3:fay:100:3:ann:2][106:3:gus:100:3:ann:1]");
		FriendshipUtils.calculateSortOrder(rows, 100);
		int[] sorts = new int[rows.length];
		for (int i = 0; i < rows.length; i++) sorts[i] = rows[i].getSortOrder();
		assertEquals("[1, 0, 2, 3, -1, -1]", java.util.Arrays.toString(sorts));
		assertEquals("cy", rows[1].getOtherName(100));
		assertEquals(103, rows[2].getOtherID(100));
	}

	/** A friendship sent to a stream reads back whole through the stream constructor. */
	@Test
	public void sentFriendshipReadsBack() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new Friendship(100, "ann", 101, "bob", 1).send(new DataOutputStream(bytes));
		Friendship read = new Friendship(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		assertEquals("Friendship[100: ann, 101: bob, 1]", read.toString());
	}
}
