/*
 * A window that bulk-downloads every image of a comic into its "comic" folder on a SwingWorker
 * thread. doInBackground walks the pages in order, publishing each index, and download streams any
 * image whose file is not yet there while setting the worker's bound "progress" property. process
 * turns the latest published index into the page bar, status label and window title; a listener
 * added in the constructor copies "progress" into fileProgress; done fills the page bar. Closing
 * the window cancels the worker with interruption, which is checked between pages and between
 * blocks.
 */
import java.awt.Dimension;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingWorker;

/**
 * Bulk download window. fileProgress shows the current file percent and pageProgress shows the page
 * index.
 */
class Downloader extends JFrame implements WindowListener
{
	Comic	comic;
	JLabel	label	= new JLabel("Downloading...");

	/**
	 * Range 0-100 matches the values download passes to setProgress; pageProgress's maximum is
	 * replaced by the page count when the Worker is built.
	 */
	JProgressBar	fileProgress	= new JProgressBar(0, 100);
	JProgressBar	pageProgress	= new JProgressBar(0, 100);

	Worker	worker;

	/**
	 * Publishes the page index for pageProgress and sets the "progress" property (0-100) for the
	 * current file.
	 */
	class Worker extends SwingWorker<Integer, Integer>
	{
		/**
		 * These point into the window's components and are touched only from process and done,
		 * which run on the event thread.
		 */
		JFrame			window;
		JProgressBar	progress;
		JLabel			status;
		Comic			comic;

		Worker(final Comic comic, final JFrame window,
			final JProgressBar progress, final JLabel status)
		{
			this.window = window;
			this.progress = progress;
			this.status = status;
			this.comic = comic;

			// With the maximum set to the page count, a published page index can be used directly
			// as the bar value.
			this.progress.setMaximum(this.comic.getSize());
			this.progress.setValue(0);
		}

		@Override
		public Integer doInBackground()
		{
			try
			{
				String home = comic.getStart();
				if (!home.startsWith("http://") && !home.startsWith("https://"))
				{
					home = "http://" + home;
				}

				final URL source = new URL(home);

				// mkdir creates only this last directory, so comic.getPath() must already exist.
				final File images = new File(comic.getPath() + "/comic");
				if (!images.exists())
				{
					images.mkdir();
				}

				// Cancellation is seen between pages here; inside a page only download's own check
				// can stop early.
				for (int page = 0; page < comic.getSize() && !isCancelled(); page++)
				{
					publish(page);

					final Comic.Page data = comic.getPage(page);
					for (int i = 0; i < data.imageUrl.size(); i++)
					{
						final String image = data.imageUrl.elementAt(i);
						// Images resolve against the start URL, not the page's own URL; absolute
						// image URLs pass through unchanged.
						final URL target = new URL(source, image);

						// The file name is the last segment of path plus query, so
						// "/img/strip.png?v=2" is saved as "strip.png?v=2".
						final String[] tokens = target.getFile()
							.split("[\\/]");
						final File file = new File(comic.getPath() + "/comic/"
							+ tokens[tokens.length - 1]);

						// An existing file counts as done, which lets a rerun resume; images
						// sharing a name across pages are fetched only once.
						if (!file.exists())
						{
							download(source, target, file);
						}
					}
				}
			}
			catch (final Exception error)
			{
				// Any exception, such as a malformed image URL, ends the whole run, not just that
				// image.
				System.out.println(error);
			}

			return 0;
		}

		private void download(final URL source, final URL target,
			final File file)
		{
			try
			{
				// Resets the file bar for each new image.
				setProgress(0);

				final URLConnection connection = target.openConnection();
				connection.setRequestProperty("Referer", source.toString());

				final int max = connection.getContentLength();
				// Unknown-size images are left undownloaded and will be tried again on the next
				// run.
				if (max == -1)
				{
					// skip downloads of unknown size
					return;
				}

				final InputStream streamer = connection.getInputStream();
				final BufferedInputStream bufstream = new BufferedInputStream(
					streamer);
				final FileOutputStream file_stream = new FileOutputStream(file);

				// download file
				int length = 4096;
				final byte[] bytes = new byte[4096];
				int read = 0;
				int available = 0;

				// length shrinks to what is left: with max 5000, a 4096-byte read leaves length
				// 904, the next read brings read to 5000, length becomes 0 and the loop breaks
				// after writing.
				while ((available = bufstream.read(bytes, 0, length)) != -1)
				{
					read += available;

					if (read + length > max)
					{
						length = max - read;
					}

					file_stream.write(bytes, 0, available);
					setProgress(read * 100 / max);

					if (length == 0)
					{
						break;
					}
					else if (isCancelled())
					{
						bufstream.close();
						file_stream.close();

						file.delete();
						setProgress(100);
						return;
					}
				}

				bufstream.close();
				file_stream.close();
				// a file cut short would be skipped as done by the next run
				if (read < max)
				{
					file.delete();
				}
			}
			catch (final IOException error)
			{
				System.out.println(error);
				// Deleting on error keeps the existence check in doInBackground from treating a
				// broken file as done.
				file.delete();
			}
		}

		@Override
		protected void process(final List<Integer> chunks)
		{
			// Several publish calls can arrive in one batch; only the newest page index is shown.
			final int page = chunks.get(chunks.size() - 1);

			progress.setValue(page);
			status.setText(comic.getPage(page).title);

			// Gives one decimal place: page 7 of 30 gives 7000/30 = 233 by integer division, shown
			// as "23.3%".
			final float pc = (page * 1000) / comic.getSize();
			window.setTitle((pc / 10) + "% " + comic.getName());
		}

		@Override
		protected void done()
		{
			// SwingWorker also calls this after cancellation, so the bar and title show completion
			// either way.
			progress.setValue(progress.getMaximum());
			status.setText("Finished Dowloading");
			window.setTitle("100% " + comic.getName());
		}
	}

	Downloader(final Comic comic)
	{
		this.comic = comic;

		// get closing events
		this.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		this.setLocationByPlatform(true);
		this.addWindowListener(this);
		this.setPreferredSize(new Dimension(240, 120));
		this.setResizable(false);
		this.setTitle(this.comic.getName());
		// Main.getInstance() must already be set, so a Main has to be constructed before this
		// window.
		this.setIconImage(new ImageIcon(Main.getInstance().getClass().getResource("/down.png")).getImage());

		// create panel
		final JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.add(Box.createVerticalStrut(4));
		panel.add(new JLabel(this.comic.getName()));
		panel.add(this.label);
		panel.add(Box.createVerticalStrut(4));
		panel.add(this.fileProgress);
		panel.add(Box.createVerticalStrut(8));
		panel.add(this.pageProgress);
		panel.add(Box.createVerticalGlue());

		final JPanel panel2 = new JPanel();
		panel2.setLayout(new BoxLayout(panel2, BoxLayout.X_AXIS));
		panel2.add(Box.createHorizontalStrut(8));
		panel2.add(panel);
		panel2.add(Box.createHorizontalStrut(8));

		// set components
		this.label.setMaximumSize(new Dimension(205, 24));
		this.fileProgress.setMaximumSize(new Dimension(420, 12));
		this.fileProgress.setPreferredSize(new Dimension(420, 12));
		this.pageProgress.setMaximumSize(new Dimension(420, 12));
		this.pageProgress.setPreferredSize(new Dimension(420, 12));

		// The listener mirrors the worker's per-file "progress" into fileProgress. Property events
		// arrive on the event thread.
		worker = new Worker(this.comic, this, this.pageProgress, this.label);
		// Property events are delivered on the event thread, so the bar can be set here directly.
		worker.addPropertyChangeListener(new PropertyChangeListener()
		{
			@Override
			public void propertyChange(final PropertyChangeEvent event)
			{
				if ("progress".equals(event.getPropertyName()))
				{
					fileProgress.setValue((Integer)event.getNewValue());
				}
			}
		});

		// Starts the background work before the frame is packed and shown; its UI updates are
		// queued to the event thread.
		worker.execute();

		// set contents
		this.setContentPane(panel2);

		pack();
		setVisible(true);
	}

	@Override
	public void windowActivated(final WindowEvent event)
	{
	}

	@Override
	public void windowClosed(final WindowEvent event)
	{
	}

	@Override
	public void windowClosing(final WindowEvent event)
	{
		// Interrupting cancel stops the page loop at its next check and makes download delete its
		// partial file.
		worker.cancel(true);
		this.dispose();
	}

	@Override
	public void windowDeactivated(final WindowEvent event)
	{
	}

	@Override
	public void windowDeiconified(final WindowEvent event)
	{
	}

	@Override
	public void windowIconified(final WindowEvent event)
	{
	}

	@Override
	public void windowOpened(final WindowEvent event)
	{
	}
}
