/*
 * Holds one process-wide set of FAQ questions parsed from XML, each with a subject, an answer and
 * attached files. load registers SAX listeners that collect the id, subject, answer and files into
 * the singleton's working fields, and it stores a FaqQuestion each time a question element ends.
 * Closing the root, or the parse ending in any way, sets loaded. getQuestion blocks other threads
 * until that happens. getQuestions maps category ids to question ids through the category parser
 * and looks each question up.
 */
package com.renvorix.bolidproductcatalogue;

import android.content.Context;
import android.sax.Element;
import android.sax.ElementListener;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.TextElementListener;
import android.util.SparseArray;

import app.http.IoUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class FaqStore {

	public static class FaqQuestion {

		private final int id;

		private final String subject;

		private final String answer;

		/**
		 * Stays null when the constructor gets null files, so getFiles can return null.
		 */
		private ArrayList<FaqFile> files = null;

		public FaqQuestion(int id, String subject, String answer, Collection<FaqFile> files) {
			this.id = id;
			this.subject = subject;
			this.answer = answer;
			if (files == null)
				return;
			// An ArrayList is kept by reference, so later changes by the caller show through; any
			// other collection is copied. load gives each question its own list.
			if (files instanceof ArrayList<?>) {
				this.files = (ArrayList<FaqFile>) files;
			} else {
				this.files = new ArrayList<FaqFile>(files);
			}
		}

		public int getId() {
			return this.id;
		}

		public Iterable<FaqFile> getFiles() {
			return this.files;
		}

		public String getAnswer() {
			return this.answer;
		}

		public String getSubject() {
			return this.subject;
		}

		/**
		 * Equality and hash use only the id, so two questions with the same id are equal whatever
		 * their text.
		 */
		@Override
		public boolean equals(Object other) {
			if (other == null)
				return false;
			if (!(other instanceof FaqQuestion))
				return false;
			if (((FaqQuestion) other).id != this.id)
				return false;
			return true;
		}

		@Override
		public int hashCode() {
			return this.id;
		}

		@Override
		public String toString() {
			return "[" + Integer.toString(this.id) + "] (Вопрос из FAQ)";
		}

	}

	public static class FaqFile {

		public final String fid;

		public final String path;
		
		/**
		 * Matches a name with at least one character, a dot and a png, jpg, gif or jpeg extension
		 * in any letter case.
		 */
		private final Pattern pattern = Pattern
				.compile(".+\\.([Pp][Nn][Gg]|[Jj][Pp][Gg]|[Gg][Ii][Ff]|[Jj][Pp][Ee][Gg])$");

		public FaqFile(String fid, String path) {
			this.fid = fid;
			this.path = path;
		}
		
		/**
		 * The location is built from the files directory, "extra/" and the fid; the path field
		 * plays no part.
		 */
		public String getFullPath() {
			return Catalogueapp.getFilesDirectory() + "extra/" + this.fid;
		}
		
		/**
		 * The second letter of the extension picks the type: n gives png, p gives jpeg (for both
		 * jpg and jpeg), i gives gif. For example, "a.JPEG" captures "JPEG", its letter at index 1
		 * is 'P', and the result is image/jpeg. A name the pattern does not match gives
		 * application/pdf.
		 */
		public String getMimeType() {
			Matcher matcher = this.pattern.matcher(this.fid);
			if (matcher.find()) {
				String extension = matcher.group(1);
				if (extension.charAt(1) == 'n' || extension.charAt(1) == 'N') {
					return "image/png";
				} else if (extension.charAt(1) == 'p' || extension.charAt(1) == 'P') {
					return "image/jpeg";
				} else if (extension.charAt(1) == 'i' || extension.charAt(1) == 'I') {
					return "image/gif";
				} else {
					return "image";
				}
			} else {
				return "application/pdf";
			}
		}
		
		public boolean isImage() {
			return this.pattern.matcher(this.fid).matches();
		}
		
		public byte[] readBytes(Context context) {
			InputStream inputStream = null;
			byte[] result = null;
			try {
				File faqFile = new File(this.getFullPath());
				inputStream = new FileInputStream(faqFile);
				// File.length is 0 for a missing or unreadable file, so 4096 is used as a starting
				// buffer size; the stream grows as needed.
				int capacity = (int) faqFile.length();
				if (capacity <= 0)
					capacity = 4096;
				ByteArrayOutputStream outputStream = new ByteArrayOutputStream(capacity);
				IoUtils.copy(inputStream, outputStream, null);
				result = outputStream.toByteArray();
			} catch (IOException | IoUtils.ReadException | IoUtils.WriteException e) {
				return null;
			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (Exception e) {}
				}
			}
			return result;
		}

	}

	private static final FaqStore instance;

	/**
	 * Volatile so the thread polling in getQuestion sees the write made by the parsing thread.
	 */
	private volatile boolean loaded;

	private volatile SparseArray<FaqQuestion> questions;

	/**
	 * Working fields for the question being parsed, filled by the listeners in document order and
	 * read when the question element ends.
	 */
	private int id;

	private String subject;

	private String answer;

	private ArrayList<FaqFile> files;

	static {
		instance = new FaqStore();
	}

	public FaqStore() {
		this.loaded = false;
		this.questions = null;
		this.files = null;
	}

	/**
	 * Resets loaded and swaps in a fresh map before parsing, so getQuestion callers wait again
	 * until this pass closes the questions element. If parsing fails, the error is only printed
	 * and the questions read so far are what getQuestion gives.
	 */
	public static void load(InputStream inputStream) {
		instance.loaded = false;
		instance.questions = new SparseArray<FaqQuestion>();
		RootElement questionsRoot = new RootElement("questions");
		Element questionElement = questionsRoot.getChild("question");
		questionElement.setElementListener(new ElementListener() {
			
			@Override
			public void start(Attributes attributes) {
				// The id comes from the first attribute by position, not by name.
				instance.id = Integer.parseInt(attributes.getValue(0));
				// Each question starts a new files list, so files never carry over from one
				// question to the next.
				instance.files = new ArrayList<FaqFile>();
			}

			@Override
			public void end() {
				// A later question with the same id replaces the earlier one.
				instance.questions.put(instance.id, new FaqQuestion(instance.id, instance.subject,
						instance.answer, instance.files));
			}
			
		});
		Element subjectElement = questionElement.getChild("subject");
		subjectElement.setEndTextElementListener(new EndTextElementListener() {
			
			@Override
			public void end(String body) {
				instance.subject = body;
			}
		});
		Element answerElement = questionElement.getChild("answer");
		answerElement.setEndTextElementListener(new EndTextElementListener() {
			
			@Override
			public void end(String body) {
				instance.answer = body;
			}
		});
		Element fileElement = questionElement.getChild("file");
		fileElement.setTextElementListener(new TextElementListener() {
			
			String fid;
			
			String fileName;
			
			@Override
			public void start(Attributes attributes) {
				// The fid is read by name; if the attribute is absent it is null.
				this.fid = attributes.getValue("fid");
			}
			
			
			@Override
			public void end(String body) {
				this.fileName = body;
				FaqFile file = new FaqFile(this.fid, this.fileName);
				instance.files.add(file);
			}
		});
		questionsRoot.setEndElementListener(new EndElementListener() {
			
			@Override
			public void end() {
				instance.loaded = true;
				// notify wakes one waiter; any others see loaded on their next 100 ms timeout.
				synchronized (instance) {
					instance.notify();
				}
			}
		});
		XMLReader xmlReader;
		try {
			xmlReader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
			// External entities are never resolved
			xmlReader.setEntityResolver(new EntityResolver() {

				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			xmlReader.setContentHandler(questionsRoot.getContentHandler());
			xmlReader.parse(new InputSource(inputStream));
		} catch (ParserConfigurationException | IOException | SAXException e) {
			e.printStackTrace();
		} finally {
			// A failed pass has ended too, so getQuestion callers don't wait on forever.
			instance.loaded = true;
		}
	}

	public static FaqQuestion getQuestion(int id) {
		// Re-checks loaded after every wake, because wait may end by timeout or without a notify.
		while (!instance.loaded) {
			synchronized (instance) {
				try {
					instance.wait(100);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}
		// Gives null for an id that was not loaded.
		return instance.questions.get(id);
	}

	/**
	 * A null array gives null and an empty array gives an empty list. A null from getQuestion is
	 * added to the result as it is.
	 */
	public static List<FaqQuestion> getQuestions(int[] categoryIds) {
		if (categoryIds == null)
			return null;
		ArrayList<FaqQuestion> result = new ArrayList<FaqQuestion>();
		for (int categoryId : categoryIds) {
			for (Integer questionId : ProductCatalog.getCategoryParser().findById(categoryId).getProductIds()) {
				FaqQuestion question = getQuestion(questionId);
				result.add(question);
			}
		}
		return result;
	}

}
