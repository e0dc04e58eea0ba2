package com.renvorix.bolidproductcatalogue;

import android.text.Html;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HelpArticle {

	public static class Category {

		public final int id;

		public final String name;

		/**
		 * sortOrder and url are accepted but not stored.
		 */
		public Category(int id, int sortOrder, String name, String url) {
			this.id = id;
			this.name = name;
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
			return this.id;
		}

		@Override
		public String toString() {
			return "[" + Integer.toString(this.id) + "] " + this.name;
		}
	}

	public static class VideoLink {

		public final String url;

		public final int videoId;

		public final ArrayList<Integer> tags;

		public VideoLink(String url, int videoId, ArrayList<Integer> tags) {
			this.url = url;
			this.videoId = videoId;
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

	public final String summary;

	public final String title;

	public final ArrayList<VideoLink> links;

	public final String htmlContent;

	public HelpArticle(int id, int categoryId, int priority, String summary, String title, String htmlContent,
			ArrayList<VideoLink> links) {
		this.id = id;
		this.categoryId = categoryId;
		this.priority = priority;
		this.summary = summary;
		this.title = title;
		this.htmlContent = htmlContent;
		// An empty link list is stored as null, so callers need to check only for null.
		if (links != null && links.size() > 0) {
			this.links = links;
		} else {
			this.links = null;
		}
	}

	public CharSequence getContent() {
		if (this.htmlContent == null)
			return null;
		StringBuffer buffer = new StringBuffer();
		Matcher matcher = HREF_PATTERN.matcher(this.htmlContent);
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
		matcher.appendTail(buffer);
		return Html.fromHtml(buffer.toString());
	}

	@Override
	public boolean equals(Object other) {
		if (this == other)
			return true;
		if (other == null || HelpArticle.class != other.getClass())
			return false;
		if (this.id != ((HelpArticle) other).id)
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
