/*
 * Static helpers shared by the multiplayer code, in three groups: big-endian conversions between
 * byte, short, int and String arrays; queries over a slot array; and stream, text and time
 * helpers. In a slot array each entry is a slot code: 0 marks an open slot, 2 a closed one, any
 * value with absolute size 100 or more a user, and a negative value a dead player. The slot
 * helpers read these codes and never store state of their own. The stream helpers pair up:
 * writeLine output is read back by readLine.
 */
package com.game.drisk.multi;

import android.graphics.Paint;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class MultiUtil {
    
    /**
     * Reads each 4-byte group as one big-endian int through byteArrayToInt. data.length must be a
     * multiple of 4, e.g. 8 bytes give 2 ints.
     */
    public static int[] arrayByteToInt(byte[] data) {
        int[] parsed = new int[data.length / 4];
        for (int i = 0, j = 0; i < data.length; i += 4, j++) {
            parsed[j] = byteArrayToInt(data, i);
        }
        return parsed;
    }
    /**
     * Sign-extends each byte on its own, so byte 0xFF becomes -1, not 255.
     */
    public static int[] arrayByteToIntCast(byte[] data) {
        int[] parsed = new int[data.length];
        for (int i = 0; i < data.length; i++) {
            parsed[i] = data[i];
        }
        return parsed;
    }
    /**
     * Joins each byte pair high byte first; the low byte is masked so its sign cannot leak into
     * the high bits, e.g. 0x01,0xFF gives 511.
     */
    public static short[] arrayByteToShort(byte[] data) {
        short[] parsed = new short[data.length / 2];
        for (int i = 0, j = 0; i < data.length; i += 2, j++) {
            parsed[j] = (short)(((data[i] & 0xFF) << 8) + (data[i+1] & 0xFF));
        }
        return parsed;
    }
    
    /**
     * ByteBuffer writes big-endian by default, so the output reads back with arrayByteToInt.
     */
    public static byte[] arrayIntToByte(int[] data) {
        byte[] parsed = new byte[data.length * 4];
        for (int i = 0; i < data.length; i++) {
            byte[] b = ByteBuffer.allocate(4).putInt(data[i]).array();
            System.arraycopy(b, 0, parsed, i * 4, 4);
        }
        return parsed;
    }
    /**
     * Keeps only the low 8 bits of each int, e.g. 300 becomes 44 and 255 becomes -1.
     */
    public static byte[] arrayIntToByteCast(int[] data) {
        byte[] parsed = new byte[data.length];
        for (int i = 0; i < parsed.length; i++) {
            parsed[i] = (byte)data[i];
        }
        return parsed;
    }
    /**
     * Keeps only the low 16 bits of each int.
     */
    public static short[] arrayIntToShortCast(int[] data) {
        short[] parsed = new short[data.length];
        for (int i = 0; i < parsed.length; i++) {
            parsed[i] = (short)data[i];
        }
        return parsed;
    }
    public static String[] arrayIntToString(int[] data) {
        String[] parsed = new String[data.length];
        for (int i = 0; i < data.length; i++) {
            parsed[i] = Integer.toString(data[i]);
        }
        return parsed;
    }
    
    public static byte[] arrayShortToByte(short[] data) {
        byte[] parsed = new byte[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            byte[] b = ByteBuffer.allocate(2).putShort(data[i]).array();
            System.arraycopy(b, 0, parsed, i * 2, 2);
        }
        return parsed;
    }
    public static int[] arrayShortToIntCast(short[] data) {
        int[] parsed = new int[data.length];
        for (int i = 0; i < data.length; i++) {
            parsed[i] = data[i];
        }
        return parsed;
    }
    
    /**
     * Integer.parseInt throws NumberFormatException on any entry that is not a plain decimal int.
     */
    public static int[] arrayStringToInt(String[] data) {
        int[] parsed = new int[data.length];
        for (int i = 0; i < parsed.length; i++) {
            parsed[i] = Integer.parseInt(data[i]);
        }
        return parsed;
    }
    
    /**
     * The sum can overflow int and wrap without warning.
     */
    public static int arraySummate(int[] data) {
        int sum = 0;
        for (int i = 0; i < data.length; i++) {
            sum += data[i];
        }
        return sum;
    }
    
    /**
     * Writes the type once per count, each followed by a colon, e.g. type 1 and count 2 give
     * "1:1:".
     */
    private static String buildCard(int type, int count) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < count; i++) {
            buffer.append(type + ":");
        }
        return buffer.toString();
    }
    /**
     * Type counts of zero or less add nothing. The last trailing colon is cut off, so counts 2, 0,
     * 1 give "0:0:2", and all-zero counts give "".
     */
    private static String buildCards(int count0, int count1, int count2) {
        StringBuffer buffer = new StringBuffer();
        if (count0 > 0) {
            buffer.append(buildCard(0, count0));
        }
        if (count1 > 0) {
            buffer.append(buildCard(1, count1));
        }
        if (count2 > 0) {
            buffer.append(buildCard(2, count2));
        }
        String str = buffer.toString();
        if (str.length() > 0) {
            str = str.substring(0, str.length() - 1);
        }
        return str;
    }
    
    /**
     * cards holds three counts per slot, in slot order. k moves on by 3 even for skipped slots
     * with code 2, so later slots still read their own counts. For example, slots [100, 2, 101]
     * read cards 0 to 2 and 6 to 8.
     */
    public static String[] buildMapCards(int[] players, byte[] cards) {
        ArrayList<String> list = new ArrayList<String>(players.length);
        int k = 0;
        for (int i : players) {
            int n = Math.abs(i);
            if (n != 2) {
                list.add(buildCards(cards[k], cards[k+1], cards[k+2]));
            }
            k += 3;
        }
        
        String[] array = new String[list.size()];
        return list.toArray(array);
    }
    /**
     * Maps on the absolute code, so dead players map like living ones: 0 and 2 become 1, 1 becomes
     * 2, and every other code, users included, becomes 0.
     */
    public static int[] buildMapPlayer(int[] players) {
        int[] parsed = new int[players.length];
        for (int i = 0; i < players.length; i++) {
            int n = Math.abs(players[i]);
            switch (n) {
                default: parsed[i] = 0; break;
                case 0: parsed[i] = 1; break;
                case 1: parsed[i] = 2; break;
                case 2: parsed[i] = 1; break;
            }
        }
        return parsed;
    }
    
    /**
     * Only the first byte goes unmasked, so its sign sets the sign of the result. Adding works
     * like OR here because the masked parts never overlap, e.g. 0,0,1,2 gives 258.
     */
    public static final int byteArrayToInt(byte [] b, int startIndex) {
        return (b[startIndex] << 24)
            + ((b[startIndex + 1] & 0xFF) << 16)
            + ((b[startIndex + 2] & 0xFF) << 8)
            + (b[startIndex + 3] & 0xFF);
    }
    
    /**
     * An open lobby (no password) may deploy only once no slot is 0; any needs at least two user
     * slots.
     */
    public static boolean canDeploy(int[] players, boolean isOpen) {
        return (!isOpen || isFull(players)) && countUsers(players) > 1;
    }
    
    /**
     * Throws StringIndexOutOfBoundsException on an empty string. "hELLO" gives "Hello".
     */
    public static String capitalize(String text) {
        return text.substring(0, 1).toUpperCase()
            + text.substring(1).toLowerCase();
    }
    
    /**
     * Changes the caller's array in place, turning each open slot into a closed one. It returns
     * the same array, not a copy.
     */
    public static int[] closeOpenSlots(int[] players) {
        for (int i = 0; i < players.length; i++) {
            if (players[i] == 0) {
                players[i] = 2;
            }
        }
        return players;
    }
    
    /**
     * Counts every entry that is not 3.
     */
    public static int connectedUserCount(byte[] connections) {
        int count = 0;
        for (int i = 0; i < connections.length; i++) {
            if (connections[i] != 3) {
                count++;
            }
        }
        return count;
    }
    
    public static int[] copyOf(int[] original) {
        int[] copy = (original == null ? null : new int[original.length]);
        if (original != null) {
            System.arraycopy(original, 0, copy, 0, original.length);
        }
        return copy;
    }
    /**
     * Only the references are copied; the array slots share the same String objects.
     */
    public static String[] copyOf(String[] original) {
        String[] copy = (original == null ? null : new String[original.length]);
        if (original != null) {
            System.arraycopy(original, 0, copy, 0, original.length);
        }
        return copy;
    }
    
    public static int countUsers(int[] players) {
        int users = 0;
        for (int i = 0; i < players.length; i++) {
            if (isUser(players[i])) {
                users++;
            }
        }
        return users;
    }
    
    /**
     * users holds one name per user slot, in slot order, so id counts the user slots passed before
     * the match. For example, slots [100, 2, -105] with playerID 105 give users[1]. The match
     * compares absolute values, so a dead player is still found. It returns null when no slot
     * matches.
     */
    public static String getPlayerName(int[] player, int playerID, String[] users) {
        int id = 0;
        for (int i = 0; i < player.length; i++) {
            if (Math.abs(player[i]) == playerID) {
                return users[id];
            } else if (isUser(player[i])) {
                id++;
            }
        }
        return null;
    }
    
    /**
     * Counts the slots before position id that are not closed, which gives that slot's place in
     * the turn order. For example, [100, 2, 101] with id 2 gives 1.
     */
    public static int getPlayerTurn(int[] player, int id) {
        int index = 0;
        for (int i = 0; i < id; i++) {
            if (Math.abs(player[i]) != 2) {
                index++;
            }
        }
        return index;
    }
    
    /**
     * Returns the first living slot that is not closed, or -1 if there is none.
     */
    public static int getWinnerIndex(int[] players) {
        for (int i = 0; i < players.length; i++) {
            if (players[i] > 0 && Math.abs(players[i]) != 2) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * True when open slots and user slots together number at least two.
     */
    public static boolean hasPlayerSlot(int[] connections) {
        int connected = 0;
        for (int i = 0; i < connections.length; i++) {
            if (connections[i] == 0 || isUser(connections[i])) {
                connected++;
            }
        }
        return connected > 1;
    }
    
    public static int humansRemaining(int[] players) {
        int humans = 0;
        for (int i = 0; i < players.length; i++) {
            if (isUser(players[i])) {
                if (!isDead(players[i])) {
                    humans++;
                }
            }
        }
        return humans;
    }
    
    public static boolean isDead(int i) {
        return i < 0;
    }
    
    public static boolean isFull(int[] players) {
        for (int i = 0; i < players.length; i++) {
            if (players[i] == 0) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Counts the living slots whose code is 1 or a user, and returns false once a second one turns
     * up. So it returns true when zero or one such slot is left.
     */
    public static boolean isGameOver(int[] players) {
        boolean active = false;
        for (int i = 0; i < players.length; i++) {
            if (players[i] > 0 && (Math.abs(players[i]) == 1 || isUser(players[i]))) {
                if (active) {
                    return false;
                } else if (!active) {
                    active = true;
                }
            }
        }
        return true;
    }
    
    /**
     * turn indexes only the slots that are not closed. The stored value is compared with its sign,
     * so a dead player (negative) never matches a positive player code. For example, [100, 2, 101]
     * with turn 1 checks 101.
     */
    public static boolean isTurn(int[] players, int turn, int player) {
        int count = 0;
        for (int i = 0; i < players.length; i++) {
            if (Math.abs(players[i]) != 2) {
                if (count == turn) {
                    return players[i] == player;
                } else {
                    count++;
                }
            }
        }
        return false;
    }
    
    public static boolean isUser(int i) {
        return Math.abs(i) >= 100;
    }
    
    public static String join(String[] array, String delim) {
        if (array.length == 0) {
            return "";
        }
        
        StringBuilder builder = new StringBuilder();
        builder.append(array[0]);
        for (int i = 1; i < array.length; i++) {
            builder.append(delim).append(array[i]);
        }
        return builder.toString();
    }
    
    public static int linearSearch(char[] list, char key) {
        for (int i = 0; i < list.length; i++) {
            if (list[i] == key) {
                return i;
            }
        }
        return -1;
    }
    public static int linearSearch(int[] list, int key) {
        return linearSearch(list, key, false);
    }
    public static int linearSearch(int[] list, int key, boolean absolute) {
        for (int i = 0; i < list.length; i++) {
            // Parsed as (absolute && abs matches) || exact match, so an exact match always counts,
            // even when absolute is false.
            if (absolute && Math.abs(list[i]) == key || list[i] == key) {
                return i;
            }
        }
        return -1;
    }
    /**
     * A null entry in list throws NullPointerException.
     */
    public static int linearSearch(GameState[] list, int key) {
        for (int i = 0; i < list.length; i++) {
            if (list[i].getGameID() == key) {
                return i;
            }
        }
        return -1;
    }
    public static int linearSearch(String[] list, String key) {
        for (int i = 0; i < list.length; i++) {
            if (list[i].equals(key)) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * Seconds since the epoch, truncated to int.
     */
    public static int now() {
        return (int)(System.currentTimeMillis() / 1000L);
    }
    
    /**
     * Each byte is turned straight into a char, with no charset decoding. A '\r' before the
     * newline is kept. readByte throws EOFException if the stream ends before a newline.
     */
    public static String readLine(DataInputStream in) throws IOException {
        StringBuffer buffer = new StringBuffer();
        byte b = in.readByte();
        while (b != '\n') {
            buffer.append((char)b);
            b = in.readByte();
        }
        return buffer.toString();
    }
    /**
     * The format is a 4-byte big-endian length, then that many bytes. Reading happens in chunks of
     * up to 8192 bytes, so a large length does not allocate its full size up front. A stream that
     * ends early throws EOFException. The bytes are decoded with the platform default charset.
     */
    public static String readString(DataInputStream in) throws IOException {
        int size = in.readInt();
        if (size < 0) {
            throw new IOException("Invalid string length: " + size);
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.min(size, 8192));
        byte[] chunk = new byte[Math.min(size, 8192)];
        int remaining = size;
        while (remaining > 0) {
            int n = in.read(chunk, 0, Math.min(chunk.length, remaining));
            if (n < 0) {
                throw new EOFException();
            }
            buffer.write(chunk, 0, n);
            remaining -= n;
        }
        return new String(buffer.toByteArray());
    }
    
    /**
     * Each pass drops one more character and appends "...", until the measured width is no more
     * than i pixels. A string that already fits comes back unchanged. A text shorter than 3
     * characters that is too wide makes start negative, and substring then throws.
     */
    public static String trimString(String text, int i, Paint paint) {
        int start = text.length() - 3;
        while (paint.measureText(text) > i) {
            text = text.substring(0, start) + "...";
            start--;
        }
        return text;
    }
    
    /**
     * Moves the local time back by the server-side gap, e.g. now 1000, serverNow 900, updated 850
     * gives 950.
     */
    public static int updatedAdjust(int updated, int serverNow) {
        int localNow = now();
        return localNow - (serverNow - updated);
    }
    
    /**
     * writeBytes writes only the low byte of each char, which matches the byte-per-char reading in
     * readLine.
     */
    public static void writeLine(DataOutputStream out, String text) throws IOException {
        out.writeBytes(text + '\n');
    }
}
