/*
 * Writes three comics, an empty folder and a comics.txt, then starts Main and checks what loading
 * set: comic sizes, read positions, watch marks, window size, divider, thread count and the
 * selected sort. Closing the window must write those settings back. A later loadUser with only a
 * filter line must select that filter and keep the sort already chosen. selected finds a
 * filter-bar button by its action command and fails when it is absent.
 */
import java.awt.Component;
import java.awt.Dimension;
import java.io.File;

import javax.swing.AbstractButton;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class StartTest
{
	@Test
	void startLoadsComicsAndSettingsAndClosingSavesThem() throws Exception
	{
		Work.reset();
		Work.comic("Alpha", 3, "");
		Work.comic("Beta", 5, "");
		Work.comic("Gamma: Two", 2, "");
		// A folder without comic.txt is not loaded, so the list holds three comics.
		new File("comics/Empty").mkdirs();
		// A stored number of 2 gives getRead 1, and "Gamma: Two: 2 *" shows that a name may itself
		// contain ": ".
		Work.write("comics.txt", "filter=Sci:Fi\nAlpha: 2 *\nBeta: 1\nGamma: Two: 2 *\nwidth=900\nheight=700\nsplit=250\nupdate=false\nthreads=3\nsort=sUnread\n");

		Main main = Work.start();
		try
		{
			assertEquals(3, main.list.getData().size());
			Comic alpha = Work.find("Alpha");
			assertEquals(3, alpha.getSize());
			assertEquals(1, alpha.getRead());
			assertTrue(alpha.isWatched());
			assertEquals(5, Work.find("Beta").getSize());
			assertFalse(Work.find("Beta").isWatched());
			assertEquals(1, Work.find("Gamma: Two").getRead());
			assertTrue(Work.find("Gamma: Two").isWatched());
			assertEquals(new Dimension(900, 700), main.window.getSize());
			assertEquals(250, main.base.getDividerLocation());
			assertEquals(3, Updater.getMaxThreads());
			// sort=sUnread puts Beta, with the most unread pages, first.
			assertEquals(Work.find("Beta"), main.list.data.subset.get(0));
			assertTrue(selected(main, "sUnread"));
			assertFalse(selected(main, "Unread"));

			main.windowClosing(null);
			String saved = Work.read("comics.txt");
			for (String line : new String[] { "Alpha: 2 *", "width=900", "height=700", "split=250", "update=false", "threads=3", "sort=sUnread" })
				assertTrue(saved.contains(line + "\n"), line);
			// Beta's stored position is not written back.
			assertFalse(saved.contains("Beta"));

			Work.click(main.list.filterList, "sName");
			Work.write("comics.txt", "filter=Unread\n");
			// Loading a file with only filter=Unread turns Unread on and leaves the sName sort
			// selected.
			ComicLoader.loadUser(main.list, "comics.txt");
			assertTrue(selected(main, "Unread"));
			assertTrue(selected(main, "sName"));
		}
		finally
		{
			main.comic.stop();
		}
	}

	static boolean selected(Main main, String command)
	{
		for (Component c : main.list.filterList.getComponents())
			if (c instanceof AbstractButton && command.equals(((AbstractButton) c).getActionCommand()))
				return ((AbstractButton) c).isSelected();
		throw new AssertionError(command);
	}
}
