/*
 * Entry point and shared root of the reader: it builds a split pane with the comic list on the
 * left and the comic panel on the right, has the list load its comics and reads user entries from
 * comics.txt. The static instance set in the constructor backs getInstance and refresh, so other
 * classes can reach the window and panels through it. setProperty takes window settings by name
 * and getProperties writes them back as name=value lines, leaving out values still at their
 * defaults. Closing the window stops the list and panel, saves user comics and disposes the frame.
 * openURL tries the Desktop API, then an OS-specific fallback.
 */
import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.lang.reflect.Method;
import java.net.URI;

import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JSplitPane;
import javax.swing.WindowConstants;

public class Main extends JApplet implements WindowListener, ComponentListener
{
	public static String TITLE = "Webcomic Reader";

	/**
	 * Defaults of 800x600 and a 200-pixel divider match the values getProperties leaves out.
	 */
	Dimension windowSize = new Dimension(800, 600);
	int splitSize = 200;
	boolean maximised = false;
	boolean autoUpdate = false;

	JFrame window = new JFrame(TITLE);
	JSplitPane base = null;
	ComicPanel comic = null;
	ComicListPane list = null;

	private static Main instance;

	public static Main getInstance()
	{
		return instance;
	}

	private final static Runtime runtime = Runtime.getRuntime();

	public static long memoryUsed()
	{
		// Heap currently allocated minus the free part of it.
		return runtime.totalMemory() - runtime.freeMemory();
	}

	public static long memoryLeft()
	{
		return runtime.freeMemory();
	}

	public static long memoryMax()
	{
		return runtime.maxMemory();
	}

	public Main()
	{
		// Assigned first so anything run from this constructor can already reach Main through
		// getInstance.
		instance = this;

		// create and set main base
		this.setLayout(new BorderLayout());

		// create panes and read settings
		this.comic = new ComicPanel();
		this.list = new ComicListPane();

		this.list.loadComics();
		ComicLoader.loadUser(this.list, "comics.txt");

		if (autoUpdate == true)
		{
			for (final Comic comic: this.list.getData())
			{
				if (comic.isWatched() == true)
				{
					Updater.addComic(comic);
				}
			}
		}

		// create split pane and add comics
		this.base = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, this.list,
			this.comic);
		this.base.setContinuousLayout(true);
		this.base.setOneTouchExpandable(true);
		this.base.setDividerLocation(this.splitSize);
		this.base.setDividerSize(8);
		this.add(this.base);

		this.validate();
	}

	public void setComic(final Comic comic)
	{
		this.comic.setComic(comic);
		window.setTitle(TITLE + " - " + comic.getName());
	}

	public static void refresh(final Comic comic)
	{
		// Guards calls that arrive before the panels exist.
		if (instance.comic == null || instance.list == null)
		{
			return;
		}

		instance.comic.refresh(comic);
		instance.list.refresh();
	}

	public void setProperty(final String name, final int value)
	{
		if (name == "width")
		{
			windowSize.width = value;
		}
		else if (name == "height")
		{
			windowSize.height = value;
		}
		else if (name == "split")
		{
			splitSize = value;
		}
		else if (name == "max")
		{
			maximised = value != 0;
		}
		else if (name == "update")
		{
			autoUpdate = value != 0;
		}
	}

	public String getProperties()
	{
		String props = "";

		// track window size while not maximised
		if ((window.getExtendedState() & Frame.MAXIMIZED_BOTH) == 0)
		{
			if (Math.abs(window.getWidth() - windowSize.width) > 16)
			{
				windowSize.width = window.getWidth();
			}
			if (Math.abs(window.getHeight() - windowSize.height) > 32)
			{
				windowSize.height = window.getHeight();
			}
		}

		// save window properties
		if (windowSize.width != 800)
		{
			props += "width=" + windowSize.width + "\n";
		}
		if (windowSize.height != 600)
		{
			props += "height=" + windowSize.height + "\n";
		}

		// save pane size
		if (base.getLastDividerLocation() != -1)
		{
			props += "split=" + base.getLastDividerLocation() + "\n";
		}
		else if (splitSize != 200)
		{
			props += "split=" + splitSize + "\n";
		}

		// save maximisation
		if ((window.getExtendedState() & Frame.MAXIMIZED_BOTH) > 0)
		{
			props += "maximised=true\n";
		}

		// Written every time, unlike the size and split values.
		props += "update=" + autoUpdate + "\n";
		return props;
	}

	public static void main(final String[] args)
	{
		final Main main = new Main();

		// Closing is left to windowClosing so settings and comics are saved before the frame goes
		// away.
		main.window
			.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		main.window.addWindowListener(main);
		main.window.setLocationByPlatform(true);
		main.window.setPreferredSize(main.windowSize);
		main.window.setResizable(true);

		// Applied before pack so the frame first appears maximised.
		if (main.maximised == true)
		{
			main.window.setExtendedState(main.window.getExtendedState()
				| Frame.MAXIMIZED_BOTH);
		}

		main.window.setContentPane(main);
		main.window.addComponentListener(main);

		final ImageIcon icon = new ImageIcon(Main
			.getInstance().getClass().getResource("/R.png"));
		main.window.setIconImage(icon.getImage());

		main.window.pack();
		main.init();

		main.window.setVisible(true);
	}

	public void windowClosing(final WindowEvent event)
	{
		list.getData();
		list.stopAll();
		// Workers are stopped before saving so the saved list reflects a settled state.
		comic.stop();

		ComicLoader.saveUser(list, "comics.txt");
		window.dispose();
	}

	public void windowActivated(final WindowEvent e)
	{
	}

	public void windowClosed(final WindowEvent e)
	{
	}

	public void windowDeactivated(final WindowEvent e)
	{
	}

	public void windowDeiconified(final WindowEvent e)
	{
	}

	public void windowIconified(final WindowEvent e)
	{
	}

	public void windowOpened(final WindowEvent e)
	{
	}

	public void componentHidden(final ComponentEvent e)
	{
	}

	public void componentMoved(final ComponentEvent e)
	{
	}

	public void componentShown(final ComponentEvent e)
	{
	}

	public void componentResized(final ComponentEvent e)
	{
		// Revalidates the resized frame so the split pane lays out again.
		e.getComponent().validate();
	}

	public static void openURL(final String url)
	{
		System.out.println("Opening URL : " + url);

		try
		{
			// The Desktop API is used when available; the branches below apply only without it.
			if (Desktop.isDesktopSupported() == true)
			{
				Desktop.getDesktop().browse(new URI(url));
				return;
			}

			final String osName = System.getProperty("os.name");
			if (osName.startsWith("Mac OS"))
			{
				// Loads the platform's file-manager class by reflection so the code still compiles
				// and runs elsewhere.
				final Class<?> fileMgr = Class
					.forName("com.apple.eio.FileManager");
				final Method openURL = fileMgr.getDeclaredMethod("openURL",
					new Class[] { String.class });
				openURL.invoke(null, new Object[] { url });
			}
			else if (osName.startsWith("Windows"))
			{
				Runtime.getRuntime().exec(
					"rundll32 url.dll,FileProtocolHandler " + url);
			}
			else
			{
				// assume Unix or Linux
				final String[] browsers =
					{ "firefox", "opera", "konqueror", "epiphany", "mozilla",
						"netscape" };
				String browser = null;
				// Probes each listed browser with "which" in order; the first that exits with 0 is
				// launched.
				for (int count = 0; count < browsers.length && browser == null; count++)
				{
					if (Runtime.getRuntime().exec(
						new String[] { "which", browsers[count] }).waitFor() == 0)
					{
						browser = browsers[count];
					}
				}
				if (browser == null)
				{
					throw new Exception("Could not find web browser");
				}
				else
				{
					Runtime.getRuntime().exec(new String[] { browser, url });
				}
			}
		}
		catch (final Exception error)
		{
			// Any failure, including no browser found, is shown to the user in a dialog instead of
			// propagating.
			JOptionPane.showMessageDialog(null,
				"Could not open browser\n" + error.getLocalizedMessage());
		}
	}
}
