/*
 * Checks ComicListPane's filters, sort, search box, empty-list handling, watch marks and
 * context-menu actions against three comics written before each test. In comics.txt, Alpha's saved
 * position is its last page and Beta's is partway through, while Gamma has no entry, so only Beta
 * and Gamma have unread pages. shown reads the list model's filtered and sorted subset, and star
 * asks the cell renderer for a comic's icon on the event thread. Every test rebuilds the folder
 * and starts a new Main, and stop disposes of it afterwards.
 */
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ListTest
{
	Main main;
	ComicListPane list;

	@BeforeEach
	void start() throws Exception
	{
		Work.reset();
		Work.comic("Alpha", 3, "Old");
		Work.comic("Beta", 5, "Funny");
		Work.comic("Gamma", 2, "Old");
		Work.write("comics.txt", "Alpha: 3\nBeta: 2\n");
		main = Work.start();
		list = main.list;
	}

	@AfterEach
	void stop()
	{
		Work.stop(main);
	}

	List<String> shown()
	{
		Vector<String> names = new Vector<String>();
		// data.subset holds the comics left after filtering, in their shown order.
		for (Comic comic : list.data.subset)
			names.add(comic.getName());
		return names;
	}

	@Test
	void filtersCombineAndSortPutsMostUnreadFirst()
	{
		Work.click(list.filterList, "Unread");
		assertEquals(Arrays.asList("Beta", "Gamma"), shown());
		// Filters combine: Unread and Old together leave Gamma, the only Old comic with unread
		// pages.
		Work.click(list.filterList, "Old");
		assertEquals(Arrays.asList("Gamma"), shown());
		// A second click turns Unread off, leaving Old alone: Alpha and Gamma.
		Work.click(list.filterList, "Unread");
		assertEquals(Arrays.asList("Alpha", "Gamma"), shown());
		// Old goes off too, so the sort checks see all three comics.
		Work.click(list.filterList, "Old");

		Work.click(list.filterList, "sUnread");
		// By unread pages, Beta (most) comes before Gamma, and Alpha (none) comes last.
		assertEquals(Arrays.asList("Beta", "Gamma", "Alpha"), shown());
		Work.click(list.filterList, "sName");
		assertEquals(Arrays.asList("Alpha", "Beta", "Gamma"), shown());
	}

	@Test
	void searchBoxFiltersNamesAndKeepsTheLastValidPattern() throws Exception
	{
		list.searchBox.dispatchEvent(new FocusEvent(list.searchBox, FocusEvent.FOCUS_GAINED));
		// The lowercase pattern still matches Beta and Gamma, so case is ignored.
		list.searchBox.getDocument().insertString(0, "^b|^g", null);
		assertEquals(Arrays.asList("Beta", "Gamma"), shown());
		// The text becomes "^b|^g[", which does not compile; the list keeps the last pattern that
		// did.
		list.searchBox.getDocument().insertString(5, "[", null);
		assertEquals(Arrays.asList("Beta", "Gamma"), shown());
	}

	@Test
	void anEmptyListIgnoresTheMouseAndEnter() throws Exception
	{
		list.searchBox.dispatchEvent(new FocusEvent(list.searchBox, FocusEvent.FOCUS_GAINED));
		list.searchBox.getDocument().insertString(0, "none", null);
		assertEquals(0, list.data.getSize());

		// A double click that is also a popup trigger, with no row to hit, exercises every mouse
		// path on an empty list.
		MouseEvent click = new MouseEvent(list.comicList, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 2, true);
		assertNull(list.comicList.getToolTipText(click));
		list.mousePressed(click);
		list.mouseReleased(click);
		list.mouseClicked(click);
		list.keyPressed(new KeyEvent(list.comicList, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
		assertFalse(PopUp.instance.isVisible());
		// No comic was opened in the reader panel.
		assertNull(main.comic.comic);
	}

	@Test
	void watchAndUnwatch() throws Exception
	{
		Comic beta = Work.find("Beta");
		Work.menu(beta, "Watch");
		assertTrue(beta.isWatched());
		// Compared by identity with the renderer's own star icon.
		assertSame(star(beta), ((ComicListPane.ListRenderer) list.comicList.getCellRenderer()).star);
		Work.click(list.filterList, "Watched");
		assertEquals(Arrays.asList("Beta"), shown());
		ComicLoader.saveUser(list, "comics.txt");
		// A watched comic's line ends with " *" after its read count.
		assertTrue(Work.read("comics.txt").contains("\nBeta: 2 *\n"));

		// The Watched filter is turned off before unwatching, so Beta stays in the list.
		Work.click(list.filterList, "Watched");
		Work.menu(beta, "UnWatch");
		assertFalse(beta.isWatched());
		assertSame(star(beta), ((ComicListPane.ListRenderer) list.comicList.getCellRenderer()).none);
		ComicLoader.saveUser(list, "comics.txt");
		assertTrue(Work.read("comics.txt").contains("\nBeta: 2\n"));
	}

	/**
	 * The icon that the list's renderer gives the comic, on the event thread that shares it.
	 */
	Icon star(Comic comic) throws Exception
	{
		ComicListPane.ListRenderer renderer = (ComicListPane.ListRenderer) list.comicList.getCellRenderer();
		Icon[] icon = new Icon[1];
		// The renderer is shared with painting, so it is used on the event thread; the one-slot
		// array carries the icon out of the lambda.
		SwingUtilities.invokeAndWait(() -> {
			renderer.getListCellRendererComponent(list.comicList, comic, 0, false, false);
			icon[0] = renderer.name.getIcon();
		});
		return icon[0];
	}

	@Test
	void clearEmptiesAComicButNotOneThatIsUpdating()
	{
		Comic alpha = Work.find("Alpha");
		Work.menu(alpha, "Clear");
		assertFalse(new File("comics/Alpha/data.txt").exists());
		assertEquals(0, alpha.getSize());
		assertEquals(Status.EMPTY, alpha.status);

		Comic beta = Work.find("Beta");
		// With UPDATING set directly, Clear must leave data.txt and all five pages alone.
		beta.status = Status.UPDATING;
		Work.menu(beta, "Clear");
		assertTrue(new File("comics/Beta/data.txt").exists());
		assertEquals(5, beta.getSize());
		beta.status = Status.NORMAL;
	}

	@Test
	void stopTakesAWaitingComicOffTheQueue() throws Exception
	{
		Comic gamma = Work.find("Gamma");
		// The queue and status are changed under Updater.mutex, the lock Updater holds for them.
		synchronized (Updater.mutex)
		{
			gamma.status = Status.WAITING;
			Updater.queue.add(gamma);
		}
		Work.menu(gamma, "Stop");
		assertFalse(Updater.queue.contains(gamma));
		assertNotEquals(Status.WAITING, gamma.status);

		Work.web();
		Work.click(list.filterList, "Unread");
		// With Unread on, Update All queues only the shown comics, Beta and Gamma; Alpha, filtered
		// out, stays NORMAL.
		Work.menu(gamma, "Update All");
		Work.finished(Work.find("Beta"));
		Work.finished(gamma);
		assertEquals(Status.ERROR, gamma.status);
		assertEquals(Status.NORMAL, Work.find("Alpha").status);
	}
}
