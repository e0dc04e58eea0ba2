/*
 * Loads video categories and videos from an XML stream into a singleton and serves lookups from
 * it. The load uses android.sax element listeners that put text into scratch fields and build a
 * Video.VideoLink, Video or Video.Category when the matching element closes. After parsing, videos
 * are sorted by priority and indexed by id in SparseArrays. A semaphore holds readers back: the
 * constructor takes its only permit, load() releases ten, and each reader acquires and releases
 * one.
 */
package com.renvorix.bolidproductcatalogue;

import android.sax.Element;
import android.sax.ElementListener;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.SparseArray;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Semaphore;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class VideoRepository {
	/**
	 * Declared before instance, so it exists when the constructor acquires its permit during class
	 * initialisation.
	 */
	private static final Semaphore lock = new Semaphore(1);
	private static final VideoRepository instance = new VideoRepository();
	private boolean loaded;
	private ArrayList<Video> videos;
	private ArrayList<Video.Category> categories;
	private SparseArray<Video>videosById;
	private SparseArray<Video.Category>categoriesById;
	/**
	 * The largest ids seen, used to size the SparseArrays.
	 */
	private int maxVideoId = -1, maxCategoryId = -1;

	public static void load(InputStream ins){
		try {
			// Gives each category its 0-based position in document order.
			instance.categoryCount = 0;
			instance.videos = new ArrayList<>();
			instance.categories = new ArrayList<>();
			// Listeners sit on the path site/theme/videos/video/links/link/tags/tag.
			RootElement rootElement = new RootElement("site");
			Element themeElement = rootElement.getChild("theme");
			Element videosElement = themeElement.getChild("videos");
			Element videoElement = videosElement.getChild("video");
			Element videoLinksElement = videoElement.getChild("links");
			Element linkElement = videoLinksElement.getChild("link");
			Element linkTagsElement = linkElement.getChild("tags");
			Element linkTagElement = linkTagsElement.getChild("tag");
			linkTagElement.setEndTextElementListener(new EndTextElementListener() {
				@Override
				public void end(String s) {
					// linkTags is only non-null while inside a link, because the link start
					// listener creates it.
					if(instance.linkTags!=null){
						instance.linkTags.add(Integer.parseInt(s));
					}
				}
			});
			Element timeElement = linkElement.getChild("time");
			timeElement.setEndTextElementListener(new EndTextElementListener() {
				@Override
				public void end(String s) {
					// A non-numeric value raises NumberFormatException, which the outer catch
					// wraps in VideoParseException.
					instance.linkTime = Integer.parseInt(s);
				}
			});
			Element linkTextElement = linkElement.getChild("text");
			linkTextElement.setEndTextElementListener(new EndTextElementListener() {
				@Override
				public void end(String s) {
					instance.linkText = s;
				}
			});
			linkElement.setElementListener(new ElementListener() {
				@Override
				public void start(Attributes attributes) {
					// A new list for each link, so every VideoLink keeps its own tags.
					instance.linkTags = new ArrayList<>();
				}
				@Override
				public void end() {
					if(instance.videoLinks !=null){
						// linkText and linkTime are not reset between links, so a link without
						// them carries over the previous link's values.
						instance.videoLinks.add(new Video.VideoLink(instance.linkText,instance.linkTime,instance.linkTags));
					}
				}
			});
			videoElement.getChild("id").setEndTextElementListener(new EndTextElementListener() {
				@Override
				public void end(String s) {
					instance.videoId = Integer.parseInt(s);
					if(instance.videoId>instance.maxVideoId){
						instance.maxVideoId = instance.videoId;
					}
				}
			});
			videoElement.getChild("title").setEndTextElementListener(new EndTextElementListener() {
				@Override
				public void end(String s) {
					instance.videoTitle = s;
				}
			});
			videoElement.getChild("description").setEndTextElementListener(new EndTextElementListener() {
				@Override
				public void end(String s) {
					instance.videoDescription = s;
				}
			});
			videoElement.getChild("url").setEndTextElementListener(new EndTextElementListener() {
				@Override
				public void end(String s) {
					instance.videoUrl = s;
				}
			});
			videoElement.getChild("priority").setEndTextElementListener(new EndTextElementListener() {
				@Override
				public void end(String s) {
					instance.videoPriority = Integer.parseInt(s);
				}
			});
			videoElement.setElementListener(new ElementListener() {
				@Override
				public void start(Attributes attributes) {
					instance.videoLinks = new ArrayList<>();
				}
				@Override
				public void end() {
					// categoryId is the last theme id read, so the theme's id element must come
					// before its videos element.
					instance.videos.add(new Video(instance.videoId,instance.categoryId,instance.videoPriority,instance.videoUrl,instance.videoTitle,instance.videoDescription,instance.videoLinks));
				}
			});
			themeElement.getChild("id").setEndTextElementListener(new EndTextElementListener() {
				@Override
				public void end(String s) {
					instance.categoryId = Integer.parseInt(s);
					if(instance.categoryId>instance.maxCategoryId){
						instance.maxCategoryId = instance.categoryId;
					}
				}
			});
			themeElement.getChild("title").setEndTextElementListener(new EndTextElementListener() {
				@Override
				public void end(String s) {
					instance.categoryTitle = s;
				}
			});
			themeElement.getChild("description").setEndTextElementListener(new EndTextElementListener() {
				@Override
				public void end(String s) {
					instance.categoryDescription = s;
				}
			});
			themeElement.setEndElementListener(new EndElementListener() {
				@Override
				public void end() {
					// For example, the third theme in the file gets index 2.
					instance.categories.add(new Video.Category(instance.categoryId,instance.categoryCount,instance.categoryTitle,instance.categoryDescription));
					instance.categoryCount++;
				}
			});
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			xr.setContentHandler(rootElement.getContentHandler());
			xr.parse(new InputSource(ins));
			Collections.sort(instance.videos, new Comparator<Video>() {
				@Override
				public int compare(Video o1, Video o2) {
					// Sorts in ascending priority. Collections.sort is stable, so videos with
					// equal priority keep their file order.
					return o1.priority-o2.priority;
				}
			});
			// For a largest id of 41, the capacity is 42. A repeated id makes the later put
			// replace the earlier one.
			instance.videosById = new SparseArray<Video>(instance.maxVideoId+1);
			for(Video v : instance.videos){
				instance.videosById.put(v.id,v);
			}
			instance.categoriesById = new SparseArray<Video.Category>(instance.maxCategoryId+1);
			for(Video.Category c : instance.categories){
				instance.categoriesById.put(c.id,c);
			}
			instance.loaded = true;
			// Only the object scratch fields are cleared, and the numeric ones keep their last
			// values.
			instance.categoryDescription = null;
			instance.categoryTitle = null;
			instance.videoUrl = null;
			instance.linkText = null;
			instance.videoDescription = null;
			instance.videoTitle = null;
			instance.videoLinks = null;
			instance.linkTags = null;
		} catch(Exception ex){
			// Every failure while building or parsing reaches callers as this unchecked exception.
			throw new VideoParseException(ex);
		}
		// unblocks readers waiting for the data to be loaded
		lock.release(10);
	}

	public static List<Video> getVideosByCategory(int categoryId) {
		ArrayList<Video> videos = new ArrayList<>();
		// Returns a new list in priority order, empty when no video matches.
		for(Video v : instance.videos) {
			if(v.categoryId==categoryId){
				videos.add(v);
			}
		}
		return videos;
	}

	public static List<Video> getVideosByTag(int tagId){
		ArrayList<Video> videos = new ArrayList<>();
		try {
			lock.acquire();
			// The labelled continue adds each video at most once, even when several of its links
			// carry the tag.
			videoLoop:
			for (Video video : instance.videos) {
				if (video.links == null || video.links.size() < 1) continue;
				for (Video.VideoLink videoLink : video.links) {
					if (videoLink.tags == null) continue;
					for (Integer tag : videoLink.tags) {
						// The Integer is unboxed and compared by value.
						if (tag == tagId) {
							videos.add(video);
							continue videoLoop;
						}
					}
				}
			}
			lock.release();
		} catch(InterruptedException ex){
			ex.printStackTrace();
		}
		return videos;
	}

	public static List<Video.Category> getCategories(){
		List<Video.Category> categories = null;
		try {
			lock.acquire();
			// A view of the current list. A later load() assigns a new list, so a view taken
			// earlier keeps the old data.
			categories = Collections.unmodifiableList(instance.categories);
			lock.release();
		} catch(InterruptedException ex){
			ex.printStackTrace();
		}
		return categories;
	}

	public static Video getVideo(int videoId){
		Video video = null;
		try{
			lock.acquire();
			// SparseArray returns null for an unknown id.
			video = instance.videosById.get(videoId);
			lock.release();
		} catch(InterruptedException ex){
			ex.printStackTrace();
		}
		return video;
	}

	public static Video.Category getCategory(int categoryId){
		Video.Category category = null;
		try {
			lock.acquire();
			category = instance.categoriesById.get(categoryId);
			lock.release();
		} catch(InterruptedException ex){
			ex.printStackTrace();
		}
		return category;
	}

	public static class VideoParseException extends RuntimeException{
		public VideoParseException(Throwable ex){
			// The message is fixed, and the original exception is kept as the cause.
			super("файл video.xml повреждён или имеет неизвестный формат",ex);
		}
	}
	private VideoRepository(){
		// holds the only permit until load() has finished
		try {
			// Runs during class initialisation, leaving zero permits until load() releases ten.
			lock.acquire();
		} catch(InterruptedException ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Scratch state filled by the parse listeners while load() runs.
	 */
	private int categoryCount = 0;
	private int videoPriority = 0;
	private String videoUrl = null, videoTitle = null, videoDescription = null;
	private String categoryTitle = null, categoryDescription = null;
	private int videoId = 0, categoryId = 0;
	private int linkTime = 0;
	private String linkText = null;
	private ArrayList<Integer> linkTags = null;
	private ArrayList<Video.VideoLink> videoLinks = null;
}
