/*
 * Holds the state of one comic: its name, description, tags, named links, start URLs, the regex
 * patterns with format strings used to find the next link, images, title and text of a page, and
 * an ordered list of fetched pages with a reading position. Pages arrive through addPage, which
 * keeps the list and the read index consistent. clear() empties the pages, saves read into
 * lastRead and sets read to -1, and addPage later restores the saved position. setStart remembers
 * the first start URL in originalStart so that clear can reset to it.
 */
import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Pattern;

class Comic {
	String name;
	/**
	 * Zero-based index of the current page; -1 after clear until addPage restores it.
	 */
	int read = 0;
	String description = "";
	/**
	 * Copy of read taken by clear, used by addPage to restore the position.
	 */
	int lastRead = 0;
	boolean watched = false;
	public Status status = Status.NORMAL;
	boolean updates = false;
	boolean updating = false;

	Pattern next = null;
	Pattern images = null;
	Pattern title = null;
	Pattern texts = null;
	String nextFormat = null;
	String imagesFormat = null;
	String titleFormat = null;
	String textFormat = null;

	String start;
	/**
	 * Stays null until setStart first overrides start; from then on it holds the start that clear
	 * returns to.
	 */
	String originalStart = null;

	String path = null;
	String error = null;

	Map<String, Boolean> tags = new HashMap<String, Boolean>();
	/**
	 * Created on the first addURL; each entry is a two-element array {name, url}.
	 */
	Vector<String[]> URLs = null;
	String first;

	public Comic(String name) {
		this.name = name;
		start = "";
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}
	
	public int getSize() {
		return pages.size();
	}

	public int getRead() {
		return read;
	}

	/**
	 * Values at or past the end are clamped to the last index, e.g. 10 pages and setRead(15) gives
	 * 9; on an empty comic this stores -1, and smaller values are stored unchanged.
	 */
	public void setRead(int read) {
		if(read >= getSize())
			this.read = getSize()-1;
		else
			this.read = read;
	}

	public boolean isWatched() {
		return watched;
	}

	public void setWatched(boolean watched) {
		this.watched = watched;
	}

	public void setError(String error) {
		this.error = error;
		// Recording an error also switches the status to ERROR.
		status = Status.ERROR;
	}
	public String getError() {
		return error;
	}

	public void setPath(String path) {
		this.path = path;
	}
	public String getPath() {
		return path;
	}

	static class Page {
		public String title = "";
		public String url = null;
		public java.util.Vector<String> imageUrl = new java.util.Vector<String>();

		public String text = null;

		/**
		 * Starts null here, unlike imageUrl, which starts as an empty vector.
		 */
		public java.util.Vector<File> imageFile = null;
	}

	java.util.Vector<Page> pages = new java.util.Vector<Page>();

	public void addPage(Page page) {
		pages.add(page);
		// After clear, read stays -1 until enough pages have arrived to reach the saved position.
		// For example, with lastRead 5, read becomes 5 once the sixth page is added.
		if(getSize() > lastRead && read < 0 && lastRead >= 0)
			read = lastRead;
	}

	/**
	 * A page_no outside the list means "append", unless the page matches one of the last three
	 * pages. Returns the index of the matched or replaced page, or -1 when the page was appended.
	 * Example: with 10 pages and a match at index 8, the title's "$#" becomes "9" and 8 is
	 * returned.
	 */
	int addPage(Page page, int page_no) {
		if(page_no < 0 || page_no >= getSize()) {
			// a page matching one of the last three is treated as a re-fetch of that page
			for(int i = 0; i < 3 && getSize() > i; i++) {
				int index = getSize()-(i+1);
				if(compare(page, pages.elementAt(index))) {
					// The literal "$#" in a title is replaced by the 1-based page number.
					page.title = page.title.replaceFirst("\\$#", Integer.toString(index+1));
					// Only the title is copied onto the stored page; its images and text stay, and
					// the new page object is discarded.
					pages.elementAt(index).title = page.title;
					return index;
				}
			}

			page.title = page.title.replaceFirst("\\$#", Integer.toString(getSize()+1));
			addPage(page);
			return -1;
		}

		pages.setElementAt(page, page_no);
		// The substitution runs after setElementAt, but on the same object that is now stored, so
		// the list sees the numbered title.
		page.title = page.title.replaceFirst("\\$#", Integer.toString(page_no+1));	
		return page_no;	
	}

	/**
	 * Removes the last page only when it has no image URLs, and returns how many pages were
	 * removed (0 or 1); one call never removes more than one.
	 */
	public int trim() {
		if(pages.size() == 0)
			return 0;
		if(pages.lastElement().imageUrl == null || pages.lastElement().imageUrl.size() == 0) {
			pages.removeElementAt(getSize()-1);
			return 1;
		}
		return 0;
	}

	public Page getPage(int page) {
		return pages.elementAt(page);
	}

	public Page currentPage() {
		if(getSize() == 0)
			return null;
		// Indexes with read directly, so read must be in range whenever pages exist.
		return pages.elementAt(read);
	}

	public void clear() {
		pages.clear();
		if(originalStart != null)
			start = originalStart;
		lastRead = read;
		read = -1;
	}

	public void clearTags() {
		tags.clear();
	}
	
	public void addTag(String tag) {
		// Empty tags are ignored; a repeated tag just overwrites its map entry.
		if(tag.length() > 0)
			tags.put(tag, true);
	}

	public boolean hasTag(String tag) {
		return tags.containsKey(tag);
	}

	public Set<String> getTagSet() {
		return tags.keySet();
	}
	/**
	 * Joins tag names with ", " in HashMap iteration order, so the order is not alphabetical and
	 * may differ from insertion order.
	 */
	public String getTags() {
		String text = "";
		for(Map.Entry<String, Boolean> tag : tags.entrySet()) {
			if(tag.getKey().length() > 0) {
				if(text.length() == 0)
					text += tag.getKey();
				else
					text += ", "+tag.getKey();
			}
		}
		return text;
	}

	public void clearURL() {
		if(URLs != null)
			URLs.clear();
	}
	public void addURL(String name, String url) {
		if(URLs == null)
			URLs = new Vector<String[]>();
		URLs.add(new String[] { name, url });
	}

	public String getURL(int index) {
		// Returns null when no links were added or the index is past the end.
		if(URLs != null && index < URLs.size())
			return URLs.elementAt(index)[1];
		return null;	
	}

	public String getURLName(int index) {
		if(URLs != null && index < URLs.size())
			return URLs.elementAt(index)[0];
		return null;	
	}

	public int URLCount() {
		if(URLs == null)
			return 0;
		return URLs.size();
	}
	
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Only the first override captures the previous start, e.g. start "" then setStart(a),
	 * setStart(b) leaves originalStart "" and start b.
	 */
	public void setStart(String url) {
		if(originalStart == null) {
			originalStart = start;
		}
		start = url;
	}

	/**
	 * With setOriginal, the base start is changed: before any override that is start itself,
	 * afterwards the saved originalStart, while the current start is left alone.
	 */
	public void setStart(String url, boolean setOriginal) {
		if(!setOriginal) {
			setStart(url);
		}
		else {
			if(originalStart == null) {
				start = url;
			}
			else {
				originalStart = url;
			}
		}

	}

	public void setNext(Pattern pattern, String match) {
		this.next = pattern;
		this.nextFormat = match;
	}

	public void setImages(Pattern pattern, String match) {
		this.images = pattern;
		this.imagesFormat = match;
	}

	public void setTitle(Pattern pattern, String match) {
		this.title = pattern;
		this.titleFormat = match;
	}

	public void setText(Pattern pattern, String match) {
		this.texts = pattern;
		this.textFormat = match;
	}

	public String getStart() {
		return start;
	}
	public String getOriginalStart() {
		// Falls back to start when no override has happened.
		if(originalStart != null) {
			return originalStart;
		}
		return start;
	}
	public Pattern getNext() {
		return next;
	}
	public Pattern getImage() {
		return images;
	}
	public Pattern getTitle() {
		return title;
	}
	public Pattern getText() {
		return texts;
	}
	public String getNextFormat() {
		return nextFormat;
	}
	public String getImagesFormat() {
		return imagesFormat;
	}
	public String getTitleFormat() {
		return titleFormat;
	}
	public String getTextFormat() {
		return textFormat;
	}

	public void setDescription(String descr) {
		description = descr;
	}

	// pages match when every image URL of b ends with the file part of a's
	boolean compare(Page a, Page b) {
		// Pages with different image counts never match; two pages with no images always match.
		if(a.imageUrl.size() != b.imageUrl.size())
			return false;
	
		for(int i = 0; i < a.imageUrl.size(); i++) {
			int index = a.imageUrl.elementAt(i).lastIndexOf('/');
			if(index < 0)
				index = 0;	
			String end = a.imageUrl.elementAt(i).substring(index);
			if(b.imageUrl.elementAt(i).endsWith(end) == false)
				return false;	
		}

		return true;	
	}
}
