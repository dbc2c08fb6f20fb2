/*
 * A background thread that loads a comic's page images for display, taking (comic, page) items
 * from a queue that load fills. Queue access holds mutex; run peeks at the head, gets each image
 * from a file already recorded, a matching file in the comic's folder, or a temporary download
 * through Download.image, stores the file in the page's imageFile list, and hands a scaled icon to
 * the panel when the page is the one being read. The head is removed only if it is still the same
 * entry. clear and a comic change set cancel, which stops the image loop and, through cancelled(),
 * a download in progress; end stops the loop after the current item.
 */
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.ImageIcon;

class ImageLoader extends Thread implements Download.Progress
{
	class Tuple
	{
		public Comic comic;
		public int page;

		Tuple(final Comic comic, final int page)
		{
			this.comic = comic;
			this.page = page;
		}
	};

	ComicPanel				panel;
	/**
	 * Guards queue; running and cancel are volatile because they are read outside this lock.
	 */
	Object					mutex	= new Object();
	volatile boolean		running	= true;
	LinkedList<Tuple>		queue;

	volatile boolean		cancel	= false;

	float					progress;
	Download.State			state;

	ImageLoader(final ComicPanel panel)
	{
		super("ImageLoader");

		this.panel = panel;
		this.queue = new LinkedList<Tuple>();
	}

	public void load(final Comic comic, final int page, final int ahead,
		final int behind)
	{
		System.out.println("Load Page " + page);

		synchronized (mutex)
		{
			// if we have changed comic, then clear the queue
			if (queue.size() > 0 && queue.getFirst().comic != comic)
			{
				cancel = true;
				queue.clear();
			}

			// read in the reading window (and add to list)
			for (int i = page; i < comic.getSize() && i <= page + ahead; i++)
			{
				if (contains(i) == false)
				{
					queue.addLast(new Tuple(comic, i));
				}
			}
			for (int i = page - 1; i >= 0 && i >= page - behind; i--)
			{
				if (contains(i) == false)
				{
					queue.addLast(new Tuple(comic, i));
				}
			}
		}
	}

	public void clear()
	{
		synchronized (mutex)
		{
			cancel = true;
			queue.clear();
		}
	}

	public void end()
	{
		running = false;
	}

	/**
	 * Matches by page number alone, relying on the queue holding one comic at a time; callers must
	 * hold mutex.
	 */
	boolean contains(final int page)
	{
		for (final Tuple tuple: queue)
		{
			if (tuple.page == page)
			{
				return true;
			}
		}

		return false;
	}

	public void run()
	{
		try
		{
			while (running == true)
			{
				Tuple current = null;
				Comic comic = null;
				int page = 0;

				synchronized (mutex)
				{
					// Cleared per item, so a cancel only affects the item that was running when it
					// was raised.
					cancel = false;

					if (queue.size() > 0)
					{
						current = queue.getFirst();
						comic = current.comic;
						page = current.page;
					}

					for (Tuple tuple: queue)
					{
						System.out.println(tuple.comic.getName() + ":"
							+ tuple.page);
					}
				}

				// With nothing queued the thread yields and polls again.
				if (comic == null)
				{
					yield();
					continue;
				}

				// get the page data
				Comic.Page datapage = comic.getPage(page);

				System.out.println("Loading Images for" + comic.getName() + ":"
					+ page);
				if (datapage.imageUrl == null
						|| datapage.imageUrl.size() == 0)
				{
					// no images for this page
					System.out.println("No images found for this page");
				}
				else
				{
					if (datapage.imageFile == null)
					{
						datapage.imageFile = new Vector<File>();
					}

					// load in next page images
					for (int i = 0; i < datapage.imageUrl.size(); i++)
					{
						// find image file
						File file = null;

						// A recorded non-null file is reused; a null or missing entry, such as one
						// left by an earlier failure, triggers a fresh lookup and download.
						if (i < datapage.imageFile.size()
								&& datapage.imageFile.elementAt(i) != null)
						{
							file = datapage.imageFile.elementAt(i);
							System.out.println("File exists " + file.toString());
						}
						else
						{
							final String url = datapage.imageUrl.elementAt(i);

							// check for local file
							file = localFile(comic, url);

							// download to a temporary file
							if (file == null)
							{
								file = download(comic, url, page);
							}

							// imageFile stays parallel to imageUrl by index, holding null where
							// loading failed.
							if (i < datapage.imageFile.size())
							{
								datapage.imageFile.set(i, file);
							}
							else
							{
								datapage.imageFile.add(file);
							}

							if (file != null)
							{
								System.out.println("Downloaded "
									+ file.toString());
							}
						}

						// abort on cancel
						if (cancel == true)
						{
							break;
						}

						// display image if this is the page being read
						if (comic.getRead() == page)
						{
							// Failed images show the panel's error icon in their slot so the page
							// layout keeps its order.
							if (file == null)
							{
								panel.addImage(comic, page, i, panel.error);
							}
							else
							{
								final ImageIcon image = scale(new ImageIcon(
									file.toString()), panel.zoom);

								panel.addImage(comic, page, i, image);
							}
						}
					}
				}

				synchronized (mutex)
				{
					// If clear or a comic change replaced the head meanwhile, the new head is left
					// for the next pass.
					if (!queue.isEmpty() && queue.getFirst() == current)
					{
						queue.removeFirst();
					}
				}
			}
		}
		catch (final OutOfMemoryError error)
		{
			System.out.println("Out of Memory: Aborting");
		}
	}

	boolean containsNull(final Vector<File> image)
	{
		if (image == null)
		{
			return true;
		}

		for (final Object object: image)
		{
			if (object == null)
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Looks under the comic's "comic" folder for the last '/' or '\\' separated segment of the
	 * image string.
	 */
	File localFile(final Comic comic, final String image)
	{
		final String[] tokens = image.split("[\\/]");

		final File file = new File(comic.getPath() + "/comic/"
			+ tokens[tokens.length - 1]);
		if (file.exists())
		{
			return file;
		}
		return null;
	}

	File download(final Comic comic, final String image, final int page)
	{
		// Download
		File file;

		try
		{
			// Temporary file named from the comic name with spaces as hyphens and the page number,
			// removed when the JVM exits.
			file = File.createTempFile(
				comic.getName().replace(' ', '-') + "-" + page + "-", ".comic",
				null);
			file.deleteOnExit();

			System.out.println("Created file " + file.toString());
		}
		catch (final IOException error)
		{
			System.out.println("Failed to create temporary file");
			return null;
		}

		// The page's own URL is sent as referrer, falling back to the comic's start when the page
		// has none.
		String referrer = comic.getPage(page).url;
		if (referrer == null || referrer.length() == 0)
		{
			referrer = comic.getStart();
		}

		if (Download.image(Download.fixURL(referrer, image), referrer, file,
			this) == Download.State.COMPLETE)
		{
			// On any other outcome Download.image has already deleted the file, so null is
			// returned.
			return file;
		}

		return null;
	}

	public void setProgress(final float value)
	{
		// Download reports a 0-1 fraction for known sizes, turned into a percentage here.
		panel.progress((int)(value * 100));
	}

	public void setState(final Download.State value)
	{
	}

	/**
	 * Links the cancel flag to Download.image so clear or a comic change aborts a download
	 * mid-stream.
	 */
	public boolean cancelled()
	{
		return cancel;
	}

	/**
	 * Redraws with bicubic interpolation into an RGB image, so sizes truncate (0.5 of 801 px is
	 * 400) and transparency is lost; a factor of exactly 1 returns the icon itself.
	 */
	public static ImageIcon scale(final ImageIcon imageicon, final double factor)
	{
		if (factor == 1)
		{
			return imageicon;
		}

		final int w = imageicon.getImage().getWidth(Main.getInstance());
		final int h = imageicon.getImage().getHeight(Main.getInstance());

		final int scaledWidth = (int)(factor * w);
		final int scaledHeight = (int)(factor * h);
		final BufferedImage bi = new BufferedImage(scaledWidth, scaledHeight,
			BufferedImage.TYPE_INT_RGB);
		final Graphics2D g2d = bi.createGraphics();
		g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
			RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		g2d.drawImage(imageicon.getImage(), 0, 0, scaledWidth, scaledHeight, Main.getInstance());
		g2d.dispose();

		return new ImageIcon(bi);
	}
}
