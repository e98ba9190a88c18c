// Stands in for the game's server, which can't be had: answers the client's binary frames in memory.
package standin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Requests on 51886 and 51887 (several per connection, until EOF); live links on 51888, which get
 * 0x10010 pushes when their game or lobby changes and 0x10018 pushes on chat.
 */
public class GameServer {

	static final class Account {
		int id, type;
		String email, hash, name;
		/** Player card counters, keyed as the client's STAT_KEY_* (0 win ... 7 troops lost). */
		final int[] stats = new int[8];
	}

	static final class Game {
		int id, creator, updated, chatUpdated, turn = -1, turnCount, stage, cardSet;
		boolean over;
		int[] players = new int[6];
		byte[] status = {}, skips = {}, cards = new byte[18], owners = {}, troops = {}, settings;
		String map, password;
		/** Replay turns as sent, by turn count. */
		final TreeMap<Integer, byte[]> replay = new TreeMap<Integer, byte[]>();
	}

	static final class Message {
		int id, game, from, to, time;
		String text;
		final Set<Integer> hiddenFor = new HashSet<Integer>();
	}

	static final class Link {
		final int game, user;
		final Socket socket;
		final DataOutputStream out;

		Link(int game, int user, Socket socket, DataOutputStream out) {
			this.game = game;
			this.user = user;
			this.socket = socket;
			this.out = out;
		}
	}

	private static final Map<Integer, Account> accounts = new TreeMap<Integer, Account>();
	private static final Map<Integer, Game> games = new TreeMap<Integer, Game>();
	private static final List<Message> chat = new ArrayList<Message>();
	/** game, inviter, invitee */
	private static final List<int[]> invites = new ArrayList<int[]>();
	/** user, friend, status (0 invited, 1 accepted, 2 blocked); an accepted pair has both rows */
	private static final List<int[]> friends = new ArrayList<int[]>();
	private static final List<Link> links = new ArrayList<Link>();
	private static int nextUser = 100, nextGame = 1, nextMessage = 1, chatTime;
	private static boolean started;

	public static void main(String[] args) throws InterruptedException {
		start();
		AnnouncementServer.start();
		Thread.sleep(Long.MAX_VALUE);
	}

	public static synchronized void start() {
		if (started)
			return;
		try {
			for (final int port : new int[] {51886, 51887, 51888}) {
				final ServerSocket server = new ServerSocket();
				server.setReuseAddress(true);
				server.bind(new InetSocketAddress("127.0.0.1", port));
				daemon(new Runnable() {
					public void run() {
						accept(server, port);
					}
				});
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		started = true;
	}

	/**
	 * Forgets every account, game, message, invite, friendship and link. A linked client keeps its
	 * socket but gets no more pushes, so a screen left open by an earlier test doesn't reconnect.
	 */
	public static synchronized void reset() {
		accounts.clear();
		games.clear();
		chat.clear();
		invites.clear();
		friends.clear();
		links.clear();
		nextUser = 100;
		nextGame = 1;
		nextMessage = 1;
		chatTime = 0;
	}

	private static void daemon(Runnable r) {
		Thread t = new Thread(r, "standin-server");
		t.setDaemon(true);
		t.start();
	}

	private static void accept(ServerSocket server, final int port) {
		while (true) {
			try {
				final Socket s = server.accept();
				daemon(new Runnable() {
					public void run() {
						serve(s, port);
					}
				});
			} catch (IOException e) {
				return;
			}
		}
	}

	private static void serve(Socket s, int port) {
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
			if (port == 51888)
				link(s, in, out);
			else
				while (true) {
					int type;
					try {
						type = in.readInt();
					} catch (EOFException e) {
						break;
					}
					in.readInt(); // version
					handle(type, in, out);
					out.flush();
				}
		} catch (IOException | RuntimeException e) {
			// the client went away or sent something unreadable
		}
		close(s);
	}

	/** 0x10010, gameID, driskID; then 1 keeps the link alive and 0 ends it. */
	private static void link(Socket s, DataInputStream in, DataOutputStream out) throws IOException {
		if (in.readInt() != 0x10010)
			return;
		Link l = new Link(in.readInt(), in.readInt(), s, out);
		synchronized (GameServer.class) {
			links.add(l);
		}
		try {
			while (in.readInt() != 0)
				continue;
		} finally {
			synchronized (GameServer.class) {
				links.remove(l);
			}
		}
	}

	/** Pushes to the links open on game: to user `to` only, or (to 0) to all but `from`. */
	private static void push(int type, int game, int value, int from, int to) {
		for (Iterator<Link> i = links.iterator(); i.hasNext(); ) {
			Link l = i.next();
			if (l.game != game || (to != 0 ? l.user != to : l.user == from))
				continue;
			try {
				l.out.writeInt(type);
				l.out.writeInt(game);
				if (type == 0x10010)
					l.out.writeInt(value);
				l.out.flush();
			} catch (IOException e) {
				i.remove();
				close(l.socket);
			}
		}
	}

	private static void changed(Game g, int by) {
		g.updated = Math.max(now(), g.updated + 1);
		push(0x10010, g.id, g.updated, by, 0);
	}

	private static synchronized void handle(int type, DataInputStream in, DataOutputStream out) throws IOException {
		switch (type) {
			case 0x10008: account(in, out); break;
			case 0x10011: case 0x10021: case 0x10024: list(type, in, out); break;
			case 0x10012: browse(in, out); break;
			case 0x10002: load(in, out); break;
			case 0x10003: loadLobby(in, out); break;
			case 0x10004: post(in, out); break;
			case 0x10005: postLobby(in, out); break;
			case 0x10006: postSlot(in, out); break;
			case 0x10007: withdraw(in, out); break;
			case 0x10016: case 0x10017: chat(type, in, out); break;
			case 0x10027: deleteMessages(in, out); break;
			case 0x10023: sendInvites(in, out); break;
			case 0x10022: deleteInvites(in, out); break;
			case 0x10030: in.readInt(); profile(in.readInt(), in.readInt(), string(in), out); break;
			case 0x10020: playerCard(accounts.get(in.readInt()), out); break;
			case 0x10031: leaderboard(in.readInt(), in.readInt(), in.readInt(), in.readInt(), out); break;
			default: throw new IOException("unknown request " + type);
		}
	}

	private static void account(DataInputStream in, DataOutputStream out) throws IOException {
		int mode = in.readInt();
		in.readInt();
		String email = string(in), hash = string(in), name = string(in);
		string(in); // scoreloop
		in.readInt();
		string(in); // messaging id
		line(in); // package
		Account a = find(email, true);
		int error = -1;
		if (mode == 1) {
			if (a != null)
				error = 3;
			else if (find(name, false) != null)
				error = 4;
			else
				a = newAccount(email, hash, name, 1);
		} else if (mode == 2) {
			if (a == null)
				a = newAccount(email, hash, find(name, false) == null ? name : name + nextUser, 2);
		} else if (a == null)
			error = 0;
		else if (a.type == 2)
			error = 8;
		else if (!a.hash.equals(hash))
			error = 2;
		if (error >= 0) {
			out.writeInt(0x10001);
			out.writeInt(error);
		} else {
			out.writeInt(0x10008);
			out.writeInt(a.id);
			string(out, a.name);
		}
	}

	private static Account newAccount(String email, String hash, String name, int type) {
		Account a = new Account();
		a.id = nextUser++;
		a.email = email;
		a.hash = hash;
		a.name = name;
		a.type = type;
		accounts.put(a.id, a);
		return a;
	}

	private static Account find(String key, boolean byEmail) {
		for (Account a : accounts.values())
			if ((byEmail ? a.email : a.name).equalsIgnoreCase(key))
				return a;
		return null;
	}

	/** My games (changed since the stamps) and the invites; stamps of games gone come back as 0x30005. */
	private static void list(int type, DataInputStream in, DataOutputStream out) throws IOException {
		int user = in.readInt();
		Map<Integer, Integer> stamps = new HashMap<Integer, Integer>();
		for (int n = in.readInt(); n > 0; n--) {
			stamps.put(in.readInt(), in.readInt());
			in.readShort();
		}
		List<Game> found = new ArrayList<Game>();
		List<Integer> inviters = new ArrayList<Integer>();
		if (type == 0x10021) {
			for (int[] v : invites) {
				Game g = games.get(v[0]);
				if (v[2] == user && g != null && g.turn == -1 && slot(g, user) < 0 && !found.contains(g)) {
					found.add(g);
					inviters.add(v[1]);
					stamps.remove(g.id);
				}
			}
			out.writeInt(type);
			out.writeInt(found.size() + stamps.size());
			for (int i = 0; i < found.size() + stamps.size(); i++) {
				out.writeInt(i < found.size() ? inviters.get(i) : 0);
				line(out, i < found.size() ? name(inviters.get(i)) : "");
			}
		} else {
			for (Game g : games.values()) {
				if (slot(g, user) >= 0 && status(g, user) != 3) {
					Integer stamp = stamps.remove(g.id);
					if (stamp == null || stamp != g.updated)
						found.add(g);
				}
			}
			out.writeInt(type);
		}
		reports(out, found, stamps.keySet());
	}

	private static void reports(DataOutputStream out, List<Game> found, Collection<Integer> gone) throws IOException {
		out.writeInt(found.size() + gone.size());
		for (Game g : found) {
			out.writeInt(0x30002);
			quick(out, g);
		}
		for (int id : gone) {
			out.writeInt(0x30005);
			out.writeInt(id);
		}
	}

	/**
	 * Open lobbies below the offset, newest first, ten at a time. Of the filter, the password and
	 * computer-player switches and the modes and maps are applied; the rest is read and ignored.
	 */
	private static void browse(DataInputStream in, DataOutputStream out) throws IOException {
		int offset = in.readInt();
		in.readInt();
		boolean passworded = in.readBoolean();
		in.readBoolean();
		boolean ai = in.readBoolean();
		List<Integer> modes = new ArrayList<Integer>();
		for (int n = in.readInt(); n > 0; n--)
			modes.add(in.readInt());
		List<String> maps = new ArrayList<String>();
		for (int n = in.readInt(); n > 0; n--)
			maps.add(line(in));
		in.readInt();
		in.readInt();
		for (int i = 0; i < 6; i++)
			skipInts(in);
		List<Game> open = new ArrayList<Game>(), page = new ArrayList<Game>();
		for (Game g : games.values())
			if (g.turn == -1 && indexOf(g.players, 0) >= 0 && (passworded || g.password.isEmpty())
					&& (ai || indexOf(g.players, 1) < 0) && (modes.isEmpty() || modes.contains((int) g.settings[0]))
					&& (maps.isEmpty() || maps.contains(g.map)))
				open.add(0, g);
		for (Game g : open)
			if (g.id < offset && page.size() < 10)
				page.add(g);
		out.writeInt(0x10012);
		out.writeInt(open.size());
		reports(out, page, Collections.<Integer>emptyList());
	}

	private static void load(DataInputStream in, DataOutputStream out) throws IOException {
		Game g = games.get(in.readInt());
		int user = in.readInt(), fromTurn = in.readInt();
		int error = g == null || g.turn == -1 ? 0x20001 : slot(g, user) < 0 ? 0x20007 : status(g, user) == 3 ? 0x20009 : 0;
		if (error != 0) {
			error(out, error);
			return;
		}
		out.writeInt(0x30001);
		state(out, g);
		out.writeShort(g.cardSet);
		out.writeByte(g.owners.length);
		players(out, g);
		out.write(g.cards);
		out.write(g.owners);
		out.write(g.troops);
		settings(out, g);
		SortedMap<Integer, byte[]> turns = g.replay.tailMap(fromTurn);
		out.writeInt(turns.size());
		for (byte[] t : turns.values())
			out.write(t);
	}

	private static void loadLobby(DataInputStream in, DataOutputStream out) throws IOException {
		Game g = games.get(in.readInt());
		in.readInt();
		if (g == null || g.turn != -1) {
			error(out, g == null ? 0x20001 : 0x20005);
			return;
		}
		out.writeInt(0x10003);
		out.writeInt(0);
		out.writeInt(0);
		quick(out, g);
		settings(out, g);
	}

	/** A turn (or the first post of a lobby, which starts the game), its stats and replay turns. */
	private static void post(DataInputStream in, DataOutputStream out) throws IOException {
		Game g = games.get(in.readInt());
		int user = in.readInt(), turn = in.readByte(), turnCount = in.readShort(), stage = in.readByte();
		int cardSet = in.readShort(), territories = in.readUnsignedByte();
		int[] players = new int[6];
		for (int i = 0; i < 6; i++)
			players[i] = in.readInt();
		byte[] status = bytes(in, users(players)), cards = bytes(in, 18);
		byte[] owners = bytes(in, territories), troops = bytes(in, 2 * territories);
		int[][] stats = new int[Math.max(in.readInt(), 0)][];
		for (int i = 0; i < stats.length; i++)
			stats[i] = new int[] {in.readInt(), in.readInt(), in.readInt()};
		TreeMap<Integer, byte[]> turns = new TreeMap<Integer, byte[]>();
		for (int n = in.readInt(); n > 0; n--)
			readTurn(in, turns);

		int next = nextSlot(players, turn);
		int error = g == null ? 0x20001 : slot(g, user) < 0 ? 0x20007 : status(g, user) == 3 ? 0x10009
				: g.turn != -1 && !isTurn(g.players, g.turn, user) ? 0x20008
				: next >= 0 && status(g, Math.abs(players[next])) == 3 ? 0x20009 : 0;
		if (error != 0) {
			out.writeInt(error == 0x10009 ? error : 0x10001);
			out.writeInt(now());
			out.writeInt(error);
			return;
		}
		for (int i = 0; i < status.length && i < g.status.length; i++)
			if (g.status[i] == 3)
				status[i] = 3;
		g.turn = turn;
		g.turnCount = turnCount;
		g.stage = stage;
		g.cardSet = cardSet;
		g.players = players;
		g.status = status;
		g.skips = Arrays.copyOf(g.skips, status.length);
		g.cards = cards;
		g.owners = owners;
		g.troops = troops;
		g.replay.putAll(turns);
		for (int[] s : stats)
			if (s[0] >= 0 && s[0] < 6 && s[1] >= 0 && s[1] < 5)
				count(Math.abs(players[s[0]]), 3 + s[1], s[2]);
		if (!g.over && isGameOver(players)) {
			g.over = true;
			for (int i = 0, u = 0; i < 6; i++)
				if (Math.abs(players[i]) >= 100 && status[u++] != 3)
					count(Math.abs(players[i]), players[i] > 0 ? 0 : 1, 1);
		}
		changed(g, user);
		out.writeInt(0x10004);
		out.writeInt(turn);
		out.writeInt(g.updated);
	}

	private static void readTurn(DataInputStream in, Map<Integer, byte[]> turns) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buffer);
		short turnCount = in.readShort();
		out.writeShort(turnCount);
		out.writeByte(in.readByte());
		int territories = in.readUnsignedByte();
		out.writeByte(territories);
		out.write(bytes(in, 3 * territories));
		int events = in.readUnsignedShort();
		out.writeShort(events);
		out.write(bytes(in, 5 * events));
		turns.put((int) turnCount, buffer.toByteArray());
	}

	/** Creates (id 0) or updates a lobby; no names are sent, they come from the accounts. */
	private static void postLobby(DataInputStream in, DataOutputStream out) throws IOException {
		int id = in.readInt(), user = in.readInt();
		int[] players = new int[6];
		for (int i = 0; i < 6; i++)
			players[i] = in.readInt();
		String map = line(in), password = line(in);
		byte[] settings = bytes(in, 13);
		Game g = id == 0 ? new Game() : games.get(id);
		int error = g == null ? 0x20001 : g.turn != -1 ? 0x20005
				: id != 0 && user != g.creator && slot(g, user) < 0 ? 0x20007 : 0;
		if (error != 0) {
			error(out, error);
			return;
		}
		if (id == 0) {
			g.id = nextGame++;
			g.creator = user;
			games.put(g.id, g);
		}
		g.players = players;
		g.map = map;
		g.password = password;
		g.settings = settings;
		changed(g, user);
		out.writeInt(0x10004);
		out.writeInt(g.id);
		out.writeInt(g.updated);
	}

	/** Join or move (slot 0-5), leave (-1); the creator's post deletes the lobby. */
	private static void postSlot(DataInputStream in, DataOutputStream out) throws IOException {
		Game g = games.get(in.readInt());
		int user = in.readInt(), slot = in.readInt();
		String password = line(in);
		int mine = g == null ? -1 : slot(g, user);
		int error = g == null ? 0x20001 : g.turn != -1 ? 0x20005 : user == g.creator ? 0x10007
				: mine < 0 && !g.password.equals(password) ? 0x20010
				: slot < -1 || slot > 5 || slot >= 0 && slot != mine && g.players[slot] != 0 ? 0x20004 : 0;
		if (error == 0x10007)
			dropLobby(g, user);
		if (error != 0) {
			error(out, error);
			return;
		}
		if (mine >= 0)
			g.players[mine] = 0;
		if (slot >= 0) {
			g.players[slot] = user;
			removeInvites(g.id, user);
		}
		changed(g, user);
		out.writeInt(0x10004);
		out.writeInt(g.turn);
		out.writeInt(g.updated);
	}

	private static void dropLobby(Game g, int by) {
		games.remove(g.id);
		removeInvites(g.id, 0);
		changed(g, by);
	}

	/** Per game: a lobby seat is freed (the creator's lobby is deleted), a game seat is marked gone. */
	private static void withdraw(DataInputStream in, DataOutputStream out) throws IOException {
		int user = in.readInt(), n = in.readInt();
		out.writeInt(0x10007);
		out.writeInt(n);
		for (int i = 0; i < n; i++) {
			Game g = games.get(in.readInt());
			int mine = g == null ? -1 : slot(g, user);
			if (mine < 0) {
				out.writeInt(0x10001);
				out.writeInt(0);
				out.writeInt(g == null ? 0x20001 : 0x20007);
				continue;
			}
			if (g.turn == -1 && user == g.creator)
				dropLobby(g, user);
			else {
				if (g.turn == -1)
					g.players[mine] = 0;
				else if (status(g, user) != 3) {
					if (!g.over && g.players[mine] > 0)
						count(user, 2, 1);
					g.status[userIndex(g.players, mine)] = 3;
				}
				changed(g, user);
			}
			out.writeInt(0x10004);
			out.writeInt(g.turn);
			out.writeInt(0);
		}
	}

	/**
	 * Game chat (whispers seen by their two ends only) and private messages (game -1). The reply
	 * holds the message just posted first, then those newer than the time sent; a private message
	 * carries the other party's name, as the messages tab lists a conversation by it.
	 */
	private static void chat(int type, DataInputStream in, DataOutputStream out) throws IOException {
		int game = in.readInt(), user = in.readInt(), since = in.readInt();
		Message posted = null;
		if (type == 0x10017) {
			in.readInt();
			in.readInt();
			line(in); // the client's idea of the name
			posted = new Message();
			posted.game = game;
			posted.from = user;
			posted.to = in.readInt();
			posted.text = line(in);
			int error = game == -1 ? (accounts.containsKey(posted.to) ? 0 : 0x20011)
					: games.containsKey(game) ? 0 : 0x20001;
			if (error != 0) {
				error(out, error);
				return;
			}
			posted.id = nextMessage++;
			posted.time = chatTime = Math.max(now(), chatTime + 1);
			chat.add(posted);
			if (game == -1)
				push(0x10018, -1, 0, 0, posted.to);
			else {
				games.get(game).chatUpdated = posted.time;
				push(0x10018, game, 0, user, 0);
			}
		}
		List<Message> seen = new ArrayList<Message>();
		if (posted != null)
			seen.add(posted);
		for (Message m : chat)
			if (m != posted && m.game == game && m.time > since && !m.hiddenFor.contains(user)
					&& (m.to == 0 || m.from == user || m.to == user))
				seen.add(m);
		out.writeInt(type);
		out.writeInt(seen.size());
		for (Message m : seen) {
			out.writeInt(m.id);
			out.writeInt(m.game);
			out.writeInt(m.from);
			line(out, name(game == -1 && m.from == user ? m.to : m.from));
			out.writeInt(m.to);
			line(out, m.text);
			out.writeInt(m.time);
			out.writeInt(now());
		}
	}

	/** Type 0: whole conversations by the other user's id; type 1: single private messages. */
	private static void deleteMessages(DataInputStream in, DataOutputStream out) throws IOException {
		int user = in.readInt(), type = in.readInt(), n = in.readInt();
		out.writeInt(0x10027);
		for (int i = 0; i < n; i++) {
			int id = in.readInt();
			for (Message m : chat)
				if (m.game == -1 && (type == 0 ? m.from == user && m.to == id || m.to == user && m.from == id
						: m.id == id && (m.from == user || m.to == user)))
					m.hiddenFor.add(user);
			out.writeInt(0x10027);
		}
	}

	private static void sendInvites(DataInputStream in, DataOutputStream out) throws IOException {
		int user = in.readInt();
		Game g = games.get(in.readInt());
		int n = in.readInt();
		out.writeInt(0x10023);
		for (int i = 0; i < n; i++) {
			int to = in.readInt();
			boolean ok = g != null && g.turn == -1 && accounts.containsKey(to);
			if (ok) {
				removeInvites(g.id, to);
				invites.add(new int[] {g.id, user, to});
			}
			out.writeInt(ok ? 0x10023 : 0x20011);
		}
	}

	private static void deleteInvites(DataInputStream in, DataOutputStream out) throws IOException {
		int user = in.readInt(), n = in.readInt();
		out.writeInt(0x10022);
		for (int i = 0; i < n; i++) {
			removeInvites(in.readInt(), user);
			out.writeInt(0x10022);
		}
	}

	/** Invites to game, for one invitee or (0) all. */
	private static void removeInvites(int game, int invitee) {
		for (Iterator<int[]> i = invites.iterator(); i.hasNext(); ) {
			int[] v = i.next();
			if (v[0] == game && (invitee == 0 || v[2] == invitee))
				i.remove();
		}
	}

	/** Modes: 0 reset, 1 name, 2 password, 3 add by id / accept, 4 add by name, 5 remove, 6 block, 7 list. */
	private static void profile(int user, int mode, String data, DataOutputStream out) throws IOException {
		Account me = accounts.get(user), other = null;
		int error = -1;
		String reply = "";
		if (mode == 0) {
			Account a = find(data, true);
			error = a == null ? 0 : a.type == 2 ? 8 : -1;
		} else if (me == null)
			error = 0;
		else if (mode == 1) {
			Account a = find(data, false);
			if (a != null && a != me)
				error = 4;
			else
				reply = me.name = data;
		} else if (mode == 2)
			me.hash = data;
		else if (mode == 7) {
			for (int[] r : friends)
				if (r[0] == user || r[1] == user && r[2] == 0)
					reply += row(r[0], r[1], r[2]);
		} else if (mode >= 3 && mode <= 6) {
			other = mode == 4 ? find(data, false) : accounts.get(parseId(data));
			if (other == null || other == me)
				error = 0;
			else if (mode <= 4) {
				if (relation(other.id, user) == 0) {
					unfriend(user, other.id);
					friends.add(new int[] {other.id, user, 1});
					friends.add(new int[] {user, other.id, 1});
				} else if (relation(user, other.id) >= 0 || relation(other.id, user) >= 0)
					error = 1;
				else
					friends.add(new int[] {user, other.id, 0});
				if (error < 0) {
					reply = row(user, other.id, relation(user, other.id));
					mode = 3;
				}
			} else {
				unfriend(user, other.id);
				if (mode == 6) {
					friends.add(new int[] {user, other.id, 2});
					reply = row(user, other.id, 2);
				}
			}
		}
		if (error >= 0) {
			out.writeInt(0x10001);
			out.writeInt(error);
			return;
		}
		out.writeInt(0x10030);
		out.writeInt(other != null ? other.id : mode == 0 ? 0 : user);
		out.writeInt(mode);
		string(out, reply);
	}

	private static int parseId(String data) {
		try {
			return Integer.parseInt(data.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/** Status of the row user -> friend, or -1. */
	private static int relation(int user, int friend) {
		for (int[] r : friends)
			if (r[0] == user && r[1] == friend)
				return r[2];
		return -1;
	}

	/** Drops the rows between the two, except a block the other one made. */
	private static void unfriend(int user, int other) {
		for (Iterator<int[]> i = friends.iterator(); i.hasNext(); ) {
			int[] r = i.next();
			if (r[0] == user && r[1] == other || r[0] == other && r[1] == user && r[2] != 2)
				i.remove();
		}
	}

	private static String row(int user, int friend, int status) {
		String a = name(user), b = name(friend);
		return "[" + user + ":" + a.length() + ":" + a + ":" + friend + ":" + b.length() + ":" + b + ":" + status + "]";
	}

	private static void playerCard(Account a, DataOutputStream out) throws IOException {
		int[] stats = a == null ? new int[0] : a.stats;
		out.writeInt(0x10020);
		line(out, a == null ? "" : a.name);
		out.writeInt(stats.length);
		for (int i = 0; i < stats.length; i++) {
			out.writeInt(i);
			out.writeInt(stats[i]);
		}
	}

	/** Board 0 ranks by a rating made of the results, board 1 by wins. */
	private static void leaderboard(int user, final int board, int start, int count, DataOutputStream out) throws IOException {
		List<Account> ranked = new ArrayList<Account>(accounts.values());
		Collections.sort(ranked, (a, b) -> score(b, board) - score(a, board));
		Account me = accounts.get(user);
		out.writeInt(0x10031);
		out.writeBoolean(me != null);
		if (me != null)
			entry(out, board, ranked.indexOf(me), me);
		out.writeInt(ranked.size());
		int end = Math.min(ranked.size(), start + count);
		out.writeInt(Math.max(end - start, 0));
		for (int i = start; i < end; i++)
			entry(out, board, i, ranked.get(i));
	}

	private static int score(Account a, int board) {
		return board == 1 ? a.stats[0] : 1000 + 25 * a.stats[0] - 10 * (a.stats[1] + a.stats[2]);
	}

	private static void entry(DataOutputStream out, int board, int index, Account a) throws IOException {
		out.writeInt(board);
		out.writeInt(index + 1);
		out.writeInt(score(a, board));
		out.writeInt(a.id);
		line(out, a.name);
	}

	private static void count(int user, int key, int value) {
		Account a = accounts.get(user);
		if (a != null)
			a.stats[key] += value;
	}

	private static void quick(DataOutputStream out, Game g) throws IOException {
		state(out, g);
		settings(out, g);
		players(out, g);
	}

	/** The start that the quick and the full state share. */
	private static void state(DataOutputStream out, Game g) throws IOException {
		out.writeInt(g.id);
		out.writeInt(g.updated);
		// the server's time, never before the last change (changes within a second run ahead)
		out.writeInt(Math.max(now(), g.updated));
		out.writeInt(g.chatUpdated);
		out.writeByte(g.turn);
		out.writeShort(g.turnCount);
		out.writeByte(g.stage);
	}

	private static void settings(DataOutputStream out, Game g) throws IOException {
		line(out, g.map);
		line(out, g.password);
		out.write(g.settings);
	}

	/** Creator, six slots, the user names (from the accounts, in slot order), status and skips. */
	private static void players(DataOutputStream out, Game g) throws IOException {
		out.writeInt(g.creator);
		StringBuilder names = new StringBuilder();
		for (int p : g.players) {
			out.writeInt(p);
			if (Math.abs(p) >= 100)
				names.append(names.length() > 0 ? "\0" : "").append(name(Math.abs(p)));
		}
		line(out, names.toString());
		int n = users(g.players);
		out.write(Arrays.copyOf(g.status, n));
		out.write(Arrays.copyOf(g.skips, n));
	}

	private static String name(int user) {
		Account a = accounts.get(user);
		return a == null ? "?" : a.name;
	}

	/** The slot holding user (alive or dead), or -1. */
	private static int slot(Game g, int user) {
		return user < 100 ? -1 : Math.max(indexOf(g.players, user), indexOf(g.players, -user));
	}

	private static int indexOf(int[] players, int value) {
		for (int i = 0; i < players.length; i++)
			if (players[i] == value)
				return i;
		return -1;
	}

	private static int status(Game g, int user) {
		int slot = slot(g, user), index = slot < 0 ? -1 : userIndex(g.players, slot);
		return index >= 0 && index < g.status.length ? g.status[index] : 0;
	}

	private static int userIndex(int[] players, int slot) {
		return users(Arrays.copyOf(players, slot));
	}

	private static int users(int[] players) {
		int n = 0;
		for (int p : players)
			if (Math.abs(p) >= 100)
				n++;
		return n;
	}

	/** The slot whose turn it is, counting the slots that are not closed (the client's rule). */
	private static int nextSlot(int[] players, int turn) {
		for (int i = 0, count = 0; i < players.length; i++)
			if (Math.abs(players[i]) != 2 && count++ == turn)
				return i;
		return -1;
	}

	private static boolean isTurn(int[] players, int turn, int user) {
		int slot = nextSlot(players, turn);
		return slot >= 0 && players[slot] == user;
	}

	private static boolean isGameOver(int[] players) {
		int alive = 0;
		for (int p : players)
			if (p > 0 && (p == 1 || p >= 100))
				alive++;
		return alive <= 1;
	}

	private static int now() {
		return (int) (System.currentTimeMillis() / 1000L);
	}

	private static void error(DataOutputStream out, int code) throws IOException {
		out.writeInt(0x10001);
		out.writeInt(now());
		out.writeInt(code);
	}

	private static void skipInts(DataInputStream in) throws IOException {
		for (int n = in.readInt(); n > 0; n--)
			in.readInt();
	}

	private static byte[] bytes(DataInputStream in, int n) throws IOException {
		byte[] b = new byte[n];
		in.readFully(b);
		return b;
	}

	private static String line(DataInputStream in) throws IOException {
		StringBuilder s = new StringBuilder();
		for (int b = in.readUnsignedByte(); b != '\n'; b = in.readUnsignedByte())
			s.append((char) b);
		return s.toString();
	}

	private static void line(DataOutputStream out, String s) throws IOException {
		out.writeBytes(s + '\n');
	}

	private static String string(DataInputStream in) throws IOException {
		byte[] b = bytes(in, in.readInt());
		return new String(b, "ISO-8859-1");
	}

	private static void string(DataOutputStream out, String s) throws IOException {
		out.writeInt(s.length());
		out.writeBytes(s);
	}

	private static void close(Socket s) {
		try {
			s.close();
		} catch (IOException e) {
			// already closed
		}
	}
}
