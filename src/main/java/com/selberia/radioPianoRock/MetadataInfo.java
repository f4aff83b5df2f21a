/*
 * Turns the comma-separated text of a Shoutcast status page into public counters and a song title.
 * parse builds a new instance each time, while empty always returns the one shared instance.
 */
package com.selberia.radioPianoRock;

/**
 * Status of a Shoutcast server as its /7.html page reports it: listeners, stream state, bitrate
 * and the song now playing.
 */
public class MetadataInfo {

	private static final MetadataInfo EMPTY = new MetadataInfo();

	/** Stream status: 1 up, 0 down. */
	public int online;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;

	private String songTitle = "";

	/** Never null; "" when the server names no song. */
	public String getSongTitle() {
		return songTitle;
	}

	/** The shared instance that stands for "no metadata"; compared by identity. */
	public static MetadataInfo empty() {
		return EMPTY;
	}

	/**
	 * Parses a /7.html body, whose text is "current listeners, stream status, peak listeners, max
	 * listeners, unique listeners, bitrate, song title". Tags are stripped first, the title is all
	 * text after the sixth comma, and a missing or non-numeric field gives 0.
	 * @throws IllegalArgumentException when the text holds no comma, so it is no status data.
	 */
	public static MetadataInfo parse(String html) {
		String text = html == null ? "" : html;
		// Text before the body tag, such as a head title, is dropped so that its commas do not
		// shift the fields.
		int body = text.toLowerCase().indexOf("<body");
		if (body >= 0) {
			text = text.substring(body);
		}
		text = text.replaceAll("<[^>]*>", "").trim();
		if (text.indexOf(',') < 0) {
			throw new IllegalArgumentException("Not Shoutcast status data");
		}
		// The limit of 7 keeps commas inside the title: "12,1,40,100,9,128,Me, You" gives
		// currentListeners 12, online 1, bitrate 128 and the title "Me, You".
		String[] fields = text.split(",", 7);
		MetadataInfo info = new MetadataInfo();
		info.currentListeners = toInt(fields, 0);
		info.online = toInt(fields, 1);
		info.peakListeners = toInt(fields, 2);
		info.maxListeners = toInt(fields, 3);
		info.uniqueListeners = toInt(fields, 4);
		info.bitrate = toInt(fields, 5);
		info.songTitle = fields.length > 6 ? decodeEntities(fields[6].trim()) : "";
		return info;
	}

	private static int toInt(String[] fields, int index) {
		try {
			return index < fields.length ? Integer.parseInt(fields[index].trim()) : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static String decodeEntities(String s) {
		// &amp; is replaced last, so "&amp;lt;" becomes "&lt;" and is not decoded a second time
		// into "<".
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
				.replace("&#39;", "'").replace("&apos;", "'").replace("&amp;", "&");
	}
}
