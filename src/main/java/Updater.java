import java.net.URL;
import java.util.LinkedList;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Worker thread. Each worker takes comics from the shared queue until it is empty, then exits.
 */
class Updater extends Thread
{
	static LinkedList<Comic> queue;
	static int threads;
	static int running;
	static Object mutex = new Object();

	static
	{
		queue = new LinkedList<Comic>();
		threads = 8;
		running = 0;
	}

	public static void setMaxThreads(int num)
	{
		// Zero or negative values become 1, so at least one worker can run. Workers already
		// started are not stopped.
		threads = (num > 0) ? num : 1;
	}

	public static int getMaxThreads()
	{
		return threads;
	}

	public static void addComic(Comic comic)
	{
		// A comic that is already queued or updating is ignored, so it never appears in the queue
		// twice.
		if (comic.status == Status.WAITING || comic.status == Status.UPDATING)
			return;

		synchronized (mutex)
		{
			comic.status = Status.WAITING;
			queue.addLast(comic);

			// A new worker starts only while fewer than threads are running. Otherwise a running
			// worker picks the comic up later.
			if (running < threads)
			{
				Updater update = new Updater();
				update.start();
				running++;
			}
		}
	}

	public static void stop(Comic comic)
	{
		if (comic.status == Status.WAITING)
		{
			synchronized(mutex)
			{
				queue.remove(comic);
				comic.status = Status.STOP;
			}
		}
		else if (comic.status == Status.UPDATING)
		{
			// update() checks this flag after each page fetch.
			comic.status = Status.STOP;
		}
	}

	Updater()
	{
		super("Update Thread");
	}

	public void run()
	{
		System.out.println("+Start update Thread");

		for (;;)
		{
			Comic comic = null;
			synchronized (mutex)
			{
				if (queue.size() > 0)
					comic = queue.removeFirst();
				else
					running--; // counted down under the lock so addComic sees the thread as gone
			}

			if (comic == null)
			{
				System.out.println("-End Update Thread");
				return;
			}

			update(comic);
		}
	}

	void update(Comic comic)
	{
		System.out.println("Updating " + comic.getName());
		// a stop that came after the comic left the queue stays in force
		synchronized (mutex)
		{
			if (comic.status != Status.STOP)
				comic.status = Status.UPDATING;
		}
		Main.refresh(null);

		int len = 0;
		// Holds each addPage result. A negative value marks a newly added page, and a known
		// page's index is moved past.
		int ins = -1;
		int dupes = 0;
		boolean precise = false; // set once a fetched page matches existing data
		boolean match = false;	// set after the first page has been checked
		String orig_start = comic.getStart();
		String prev = orig_start;
		String last = orig_start; // url of the page read last
		String cur = orig_start;
		Pattern next = comic.getNext();
		Pattern title = comic.getTitle();
		Pattern images = comic.getImage();

		try
		{
			if (!cur.startsWith("http://") && !cur.startsWith("https://"))
				cur = "http://" + cur;
			URL prevurl = new URL(cur);

			for (;;)
			{
				long avail = Main.memoryMax() - Main.memoryUsed();
				// With under 1048576 bytes (1 MB) free, the comic is flagged STOP. The loop saves
				// progress and ends after the next fetch.
				if (avail < 1048576)
				{
					System.out.println(comic.getName() + " - Low Memory - Stopping [" + (avail / 1024) + "k]");
					comic.status = Status.STOP;
				}

				// find() returns "" when the next-link pattern has no match, which ends the walk.
				if (cur.length() == 0)
					break;

				URL url = Download.fixURL(prevurl, cur);

				// stop when the next link points back to the page just read
				if (match && last.equals(url.toString()))
					break;

				match = true;

				// after new pages, reaching the original or current start means we have wrapped around
				if (len > 0 && (url.toString().equals(comic.getOriginalStart()) || url.toString().equals(comic.getStart())))
					break;

				String error = "";
				String src = Download.getPage(url, error);

				if (comic.status == Status.STOP)
				{
					// Meta data is saved right here, so len 0 skips the save after the loop.
					len = 0;
					comic.setStart(prev); // save data so we don't reload all unnessesarily
					ComicLoader.saveMeta(comic, comic.getPath() + "/data.txt");
					break;
				}

				if (src.length() > 0)
				{
					prevurl = url;
					Comic.Page page = new Comic.Page();
					page.url = url.toString();

					// prev trails last by one page. Resuming from prev means the next pass first
					// re-reads a page already stored.
					prev = last;
					last = url.toString();

					// get next url
					cur = find(next, comic.getNextFormat(), src);
					if (title != null)
						page.title = find(title, comic.getTitleFormat(), src).trim();
					if (page.title.length() == 0)
						page.title = "Page $#";
					page.imageUrl = findAll(images, src, comic.getImagesFormat());
					if (comic.getText() != null)
						page.text = find(comic.getText(), comic.getTextFormat(), src).replaceAll("\n", " ");

					// add page
					ins = comic.addPage(page, ins);
					if (ins < 0)
					{
						// a new page before any page matched the existing data:
						// the stored pages are out of step with the site
						if (len == 0 && !precise && comic.getSize() > 1)
						{
							System.out.println(comic.getName() + " - Pages dont match - Data file may be corrupt");
							System.out.println("| " + url.toString());
							System.out.println("| title: " + page.title);
							for (int i = 0; i < page.imageUrl.size(); i++)
								System.out.println("| image: " + page.imageUrl.elementAt(i));
							comic.setError("Pages dont match - Data file may be corrupt");
							break;
						}

						len++;

						System.out.println(comic.getName() + " - Page " + comic.getSize() + " : " + page.title + " : " + page.imageUrl.size() + " images");
					}
					else
					{
						// page already known; move the insertion index past it
						precise = true;
						ins++;
						dupes++;
						// More than three known pages in one pass is taken to mean the expressions
						// return the same data for every page.
						if (dupes > 3)
						{
							System.out.println(comic.getName() + "Updates are identical. Check image expression");
							comic.setError("Pages are identical. Check expressions.");
							break;
						}
					}

					// Saves progress after the 19th new page and every 20th after it (39, 59,
					// ...).
					if (len % 20 == 19)
					{
						comic.setStart(prev); // set start to prev so we don't have to update all on next pass
						if (!ComicLoader.saveMeta(comic, comic.getPath() + "/data.txt"))
						{
							comic.setError("Failed to save data.txt");
							Main.refresh(comic);
							return;
						}
					}

					Main.refresh(comic);
					src = null;
					// The page source is dropped before the next fetch to keep memory under the
					// limit checked above.
					System.gc();
				}
				else
				{
					System.out.println("Failed to open page " + url);
					comic.setError("Failed to open page " + url);
					break;
				}
			}

			// resume from here on next pass, then remove extra images added from multi images
			comic.setStart(prev);
			// Pages removed by trim() no longer count as new.
			len -= comic.trim();

			// save meta data
			if (len > 0)
				ComicLoader.saveMeta(comic, comic.getPath() + "/data.txt");

			System.out.flush();
		}
		catch (Exception ex)
		{
			System.out.println("Error updating " + comic.getName() + " [" + ex + "]");
			ex.printStackTrace();
			comic.setError(ex.toString());
		}

		// Only ERROR is kept. Any other status, including STOP, is replaced based on page count
		// and new pages.
		if (comic.status != Status.ERROR)
		{
			if (comic.getSize() == 0)
				comic.status = Status.EMPTY;
			else if (len > 0)
				comic.status = Status.UPDATED;
			else
				comic.status = Status.NORMAL;
		}

		Main.refresh(comic);
		System.gc();
	}

	/**
	 * Uses the first match. With groups and a format, each $n is replaced by group n, e.g. "$1-$2"
	 * with groups "12" and "b" gives "12-b". With groups but no format it returns group 1, and
	 * with no groups the whole match. No match returns "".
	 */
	String find(Pattern patt, String format, String src)
	{
		try
		{
			Matcher matcher = patt.matcher(src);
			matcher.find();
			if (matcher.groupCount() > 0)
			{
				if (format != null)
				{
					String test = format;
					for (int i = 1; i <= matcher.groupCount(); i++)
						test = test.replaceFirst("\\$" + i, Matcher.quoteReplacement(matcher.group(i)));
					return new String(test);
				}
				else
					return new String(matcher.group(1));
			}
			else
				return new String(matcher.group());
		}
		catch (java.lang.IllegalStateException ex)
		{
		}
		catch (Exception e)
		{
			System.out.println(e);
		}
		return "";
	}

	/**
	 * Same rules as find(), applied to every match in order. On an exception, the matches
	 * collected so far are returned.
	 */
	Vector<String> findAll(Pattern patt, String src, String format)
	{
		Vector<String> vec = new Vector<String>();
		try
		{
			Matcher matcher = patt.matcher(src);
			while (matcher.find())
			{
				if (matcher.groupCount() > 0)
				{
					if (format != null)
					{
						String test = format;
						for (int i = 1; i <= matcher.groupCount(); i++)
							test = test.replaceFirst("\\$" + i, Matcher.quoteReplacement(matcher.group(i)));
						vec.add(new String(test));
					}
					else
						vec.add(new String(matcher.group(1)));
				}
				else
					vec.add(new String(matcher.group()));
			}
		}
		catch (Exception e)
		{
			System.out.println(e);
		}
		return vec;
	}
}
