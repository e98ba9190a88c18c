/*
 * Turns a server announcement, sent as a UTF-8 properties stream, into fields and then hands the
 * filled object to MainActivity on its UI thread. setActivity has to come before read, since read
 * posts to that activity at its end. setUpdated is set apart from read, from the response header.
 * Until read has run, the string fields are null and the id is 0, so the getters and the type
 * tests see nothing useful before then.
 */
package com.game.drisk.app;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * An announcement from the server. The body is a properties list with the keys id, type (both,
 * free or full), title, detail1, detail2 and url; the time comes from the response header.
 */
public class Announcement {
	private MainActivity activity;
	private int id;
	private String type;
	private String title;
	private String detail1;
	private String detail2;
	private String url;
	private long updated;

	public String getDetail1() {
		return detail1;
	}

	public String getDetail2() {
		return detail2;
	}

	public int getID() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public long getUpdated() {
		return updated;
	}

	/**
	 * Empty when the announcement has no link.
	 */
	public String getUrl() {
		return url;
	}

	public boolean isTypeBoth() {
		return type.equals("both");
	}

	public boolean isTypeFree() {
		return type.equals("free");
	}

	/**
	 * Runs on a worker thread; once parsed, the announcement is handed to the activity on its UI
	 * thread.
	 */
	public void read(InputStream in) throws IOException {
		Properties p = new Properties();

		// The stream is closed even when load throws, and the exception still leaves read, so no
		// field is set and nothing is posted.
		try {
			p.load(new InputStreamReader(in, "UTF-8"));
		} finally {
			in.close();
		}

		// A missing id gives 0; an id that is not a number throws NumberFormatException out of
		// read before the activity is called.
		id = Integer.parseInt(p.getProperty("id", "0").trim());
		// A missing type counts as "both", so isTypeBoth is true for it; any value that is neither
		// "both" nor "free" is handled as the full type.
		type = p.getProperty("type", "both").trim();
		// Title and details keep their spaces, while id, type and url are trimmed.
		title = p.getProperty("title", "");
		detail1 = p.getProperty("detail1", "");
		detail2 = p.getProperty("detail2", "");
		url = p.getProperty("url", "").trim();

		Log.v("drisk", "announcement read: " + id + " (" + type + ")");

		// The post comes after every field is set, so populateAnnouncement always sees a complete
		// announcement.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				activity.populateAnnouncement(Announcement.this);
			}
		});
	}

	public void setActivity(MainActivity activity) {
		this.activity = activity;
	}

	public void setUpdated(long updated) {
		this.updated = updated;
	}
}
