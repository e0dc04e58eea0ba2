/*
 * Models a catalogue video with its category and timed links, and renders its HTML subtitle with
 * relative links turned absolute. Videos and categories are equal when they are the same class
 * with the same id, whatever their other fields. They hash to that id, so they work as map keys by
 * id alone.
 */
package com.renvorix.bolidproductcatalogue;

import android.text.Html;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Video {

	public static class Category {

		public final int id;

		public final String title;

		/**
		 * sortOrder and description are accepted but not stored.
		 */
		public Category(int id, int sortOrder, String title, String description) {
			this.id = id;
			this.title = title;
		}

		/**
		 * Requires the exact class and compares only id, so a subclass instance never equals a
		 * Category.
		 */
		@Override
		public boolean equals(Object other) {
			if (this == other)
				return true;
			if (other == null || Category.class != other.getClass())
				return false;
			if (this.id != ((Category) other).id)
				return false;
			return true;
		}

		@Override
		public int hashCode() {
			// Matches equals, which looks only at id.
			return this.id;
		}

		@Override
		public String toString() {
			// Example: id 7 and title "Setup" give "[7] Setup".
			return "[" + Integer.toString(this.id) + "] " + this.title;
		}
	}

	public static class VideoLink {

		public final String title;

		public final int time;

		public final ArrayList<Integer> tags;

		public VideoLink(String title, int time, ArrayList<Integer> tags) {
			this.title = title;
			this.time = time;
			this.tags = tags;
		}
	}

	/**
	 * Captures a double-quoted attribute value together with its closing quote. Any number of
	 * spaces may surround "=".
	 */
	private static final Pattern HREF_PATTERN = Pattern.compile("href *= *\"([^\"]*\")");

	public final int id;

	public final int categoryId;

	public final int priority;

	public final String url;

	public final String title;

	public final ArrayList<VideoLink> links;

	public final String subtitle;

	public Video(int id, int categoryId, int priority, String url, String title, String subtitle,
			ArrayList<VideoLink> links) {
		this.id = id;
		this.categoryId = categoryId;
		this.priority = priority;
		this.url = url;
		this.title = title;
		this.subtitle = subtitle;
		// An empty link list is stored as null, so callers need to check only for null.
		if (links != null && links.size() > 0) {
			this.links = links;
		} else {
			this.links = null;
		}
	}

	public CharSequence getSubtitle() {
		if (this.subtitle == null)
			return null;
		StringBuffer buffer = new StringBuffer();
		Matcher matcher = HREF_PATTERN.matcher(this.subtitle);
		// Each href in turn is copied through or rewritten, together with the text before it.
		while (matcher.find()) {
			// The value is lowercased before both the test and the rewrite, so a relative
			// "Docs/A.html" is emitted as "docs/a.html" after the site prefix. Kept links reuse
			// the original match unchanged.
			String href = matcher.group(1).toLowerCase();
			if (href.startsWith("#") || href.startsWith("http") || href.startsWith("vendor.example")) {
				matcher.appendReplacement(buffer, matcher.group());
			} else {
				// Relative links are made absolute; the captured value already ends with the closing quote
				matcher.appendReplacement(buffer, "href=\"https://vendor.example/" + href);
			}
		}
		// appendTail adds the text after the last href; without it that text would be lost.
		matcher.appendTail(buffer);
		// The result is a Spanned with each link as a URL span, not a plain String.
		return Html.fromHtml(buffer.toString());
	}

	/**
	 * Like Category, a Video equals only the same class with the same id; title, url and links are
	 * ignored.
	 */
	@Override
	public boolean equals(Object other) {
		if (this == other)
			return true;
		if (other == null || Video.class != other.getClass())
			return false;
		if (this.id != ((Video) other).id)
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		return this.id;
	}

	@Override
	public String toString() {
		return "[" + this.id + "] " + this.title;
	}

}
