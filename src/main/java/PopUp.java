/*
 * One shared right-click menu for a comic in a list. popup stores the comic and list, picks Watch
 * or UnWatch for slot 1 and Update or Stop for slot 2 from the comic's state, then shows the menu
 * at the mouse point. actionPerformed acts on the stored comic according to which item fired, then
 * updates or refreshes the list. Actions rely on popup having run first to set comic and data.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

class PopUp extends JPopupMenu implements ActionListener
{
	JMenuItem view;
	JMenuItem watch;
	JMenuItem unwatch;
	JMenuItem update;
	JMenuItem stop;
	JMenuItem updateAll;
	JMenuItem download;
	JMenuItem clear;
	JMenuItem edit;
	JMenuItem addComic;

	public static void popup(MouseEvent evt, Comic comic, ComicList data)
	{
		instance.comic = comic;
		instance.data = data;

		// The constructor puts watch at index 1 and update at index 2, so each call removes
		// whichever item holds a slot and inserts the current choice there.
		instance.remove(1);
		if (comic.isWatched())
			instance.insert(instance.unwatch, 1);
		else
			instance.insert(instance.watch, 1);

		instance.remove(2);
		// A comic that is queued or being updated offers Stop instead of Update.
		if (comic.status == Status.UPDATING || comic.status == Status.WAITING)
			instance.insert(instance.stop, 2);
		else
			instance.insert(instance.update, 2);

		instance.show(evt.getComponent(), evt.getX(), evt.getY());
	}

	PopUp()
	{
		super();
		view = new JMenuItem("View");
		watch = new JMenuItem("Watch");
		unwatch = new JMenuItem("UnWatch");
		update = new JMenuItem("Update");
		stop = new JMenuItem("Stop");
		updateAll = new JMenuItem("Update All");
		download = new JMenuItem("Download");
		clear = new JMenuItem("Clear");
		addComic = new JMenuItem("Add Comic");
		edit = new JMenuItem("Edit");

		view.addActionListener(this);
		watch.addActionListener(this);
		unwatch.addActionListener(this);
		update.addActionListener(this);
		stop.addActionListener(this);
		updateAll.addActionListener(this);
		download.addActionListener(this);
		clear.addActionListener(this);
		addComic.addActionListener(this);
		edit.addActionListener(this);

		add(view);
		add(watch);
		add(update);
		add(updateAll);
		add(download);
		add(clear);
		add(edit);
		add(addComic);
	}

	Comic comic = null;
	ComicList data = null;

	public void actionPerformed(ActionEvent event)
	{
		Object src = event.getSource();

		if (src == view)
		{
			Main.getInstance().setComic(comic);
		}
		else if (src == watch)
		{
			comic.setWatched(true);
			data.update();
		}
		else if (src == unwatch)
		{
			comic.setWatched(false);
			data.update();
		}
		else if (src == update)
		{
			Updater.addComic(comic);
		}
		else if (src == stop)
		{
			Updater.stop(comic);
			data.refresh();
		}
		else if (src == updateAll)
		{
			data.updateAll();
		}
		else if (src == download)
		{
			new Downloader(comic);
		}
		else if (src == clear)
		{
			// check status
			if (comic.status == Status.WAITING)
			{
				// A queued comic is taken off the update queue before its files are deleted.
				Updater.stop(comic);
			}
			else if (comic.status == Status.UPDATING)
			{
				// Clear does nothing while a comic is mid-update.
				return;
			}

			// delete data file
			File delete = new File(comic.getPath() + "/data.txt");
			try
			{
				if (delete.exists())
					delete.delete();
			}
			catch (Exception ex)
			{
				System.out.println(ex);
			}

			// delete zip file
			delete = new File(comic.getPath() + "/comic.zip");
			try
			{
				if (delete.exists())
					delete.delete();
			}
			catch (Exception ex)
			{
				System.out.println(ex);
			}

			// reset comic
			comic.setError(null);
			// Status becomes EMPTY whether or not the deletes succeeded.
			comic.status = Status.EMPTY;
			comic.clear();
			data.refresh();
		}
		else if (src == edit)
		{
			new Details(comic, data);
		}
		else if (src == addComic)
		{
			new Details(null, data);
		}
	}

	/**
	 * Built when the class loads, so every call to popup reuses these same items.
	 */
	static PopUp instance = new PopUp();
}
