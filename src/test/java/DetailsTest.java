/*
 * Drives the Details dialog the way a user would, through the Work helpers: it opens the dialog
 * from the list's context menu, reads or fills its fields, clicks its buttons by action command,
 * then checks the files under comics/ and the list's data. The first test has ComicWeb's search
 * answer fill the form, then checks each refusal on bad input and on a failed write. The second
 * test edits a comic and reloads it with ComicLoader to prove a round trip. Each test starts from
 * Work.reset and stops the program in finally, so no window lingers into the next test.
 */
import java.awt.Container;
import java.io.File;
import java.time.Duration;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class DetailsTest
{
	@Test
	void addComicFindsTheSiteAndSavesTheComic() throws Exception
	{
		Work.reset();
		// Work.web starts ComicWeb once and points Java's http proxy at it, so the search click
		// below reaches the local web folder.
		Work.web();
		Work.comic("Alpha", 2, "");
		Main main = Work.start();
		try
		{
			Work.menu(Work.find("Alpha"), "Add Comic");
			Details details = Work.window(Details.class);
			details.name.setText("Pixel Pals");
			// The search fills start, next, titles, image, text and links from the site it finds;
			// the assertions pin what it filled in.
			Work.click(details.getContentPane(), "search");
			assertEquals("http://pixelpals.test/d/20260101.html", details.start.getText());
			assertTrue(details.next.getText().endsWith("next"));
			assertEquals("$#: $3-$2-$1", details.titleFormat.getText());
			assertTrue(details.image.getText().contains("comics/"));
			assertEquals("$2", details.textFormat.getText());
			assertTrue(details.links.getText().contains("Homepage = http://pixelpals.test/\n"));
			assertTrue(details.links.getText().contains("= http://topwebcomics.com/vote/4711/default.aspx\n"));

			Work.click(details.getContentPane(), "save");
			assertFalse(details.isDisplayable());
			assertTrue(new File("comics/Pixel Pals/comic.txt").exists());
			Comic comic = Work.find("Pixel Pals");
			// Alpha plus the newly saved comic makes two.
			assertEquals(2, main.list.getData().size());
			// Work.updated queues the comic with Updater and polls until it is neither WAITING nor
			// UPDATING.
			Work.updated(comic);
			assertEquals(Status.UPDATED, comic.status);
			assertEquals("1: 01-01-2026", comic.getPage(0).title);
			assertEquals("Red is the first colour", comic.getPage(0).text);

			Work.menu(comic, "Add Comic");
			details = Work.window(Details.class);
			details.start.setText("http://pixelpals.test/d/20260101.html");
			details.next.setText("next");
			details.image.setText("img");
			// A fresh dialog keeps whatever name it opened with, and saving that is refused before
			// the image is looked at.
			assertEquals("Invalid Name", refused(details));
			details.name.setText("Other");
			// An unclosed pattern and an empty one must both be refused before anything is
			// written, which the checks on comics/Other and the list size confirm.
			details.image.setText("<img src=\"/strips/");
			assertEquals("Invalid image expression", refused(details));
			details.image.setText("");
			assertEquals("Invalid image expression", refused(details));
			assertFalse(new File("comics/Other").exists());
			assertEquals(2, main.list.getData().size());

			details.image.setText("img");
			// Deleting comics/ makes the write fail; the dialog must stay open and the list keep
			// two comics.
			Work.delete(new File("comics"));
			assertEquals("Failed to save comic", refused(details));
			assertEquals(2, main.list.getData().size());
			new File("comics").mkdir();
			Container form = details.getContentPane();
			// With the folder back, save must finish without any modal dialog; the preemptive
			// timeout turns a blocking dialog into a failure instead of a hang.
			assertTimeoutPreemptively(Duration.ofSeconds(10), () -> Work.click(form, "save"));
			assertTrue(new File("comics/Other/comic.txt").exists());
			assertEquals(3, main.list.getData().size());
		}
		finally
		{
			Work.stop(main);
		}
	}

	@Test
	void editSavesWhatComicLoaderReadsBack() throws Exception
	{
		Work.reset();
		Work.standIn();
		Main main = Work.start();
		try
		{
			Comic comic = Work.find("Pixel Pals");
			Work.menu(comic, "Edit");
			Details details = Work.window(Details.class);
			assertEquals("Pixel Pals", details.name.getText());
			assertEquals("http://pixelpals.test/d/20260101.html", details.start.getText());
			assertEquals("$#: $3-$2-$1", details.titleFormat.getText());
			assertEquals("Homepage = http://pixelpals.test/\n", details.links.getText());
			// Appending an Archive line makes it URL 1, after Homepage at 0.
			details.links.setText(details.links.getText() + "Archive = http://pixelpals.test/d/\n");
			// Empty tags must not add an empty key to the list's filter map.
			details.tags.setText("");
			Work.click(details.getContentPane(), "save");
			assertFalse(details.isDisplayable());

			assertEquals("http://pixelpals.test/d/", comic.getURL(1));
			assertFalse(main.list.filterMap.containsKey(""));
			// loadComic reads back what save wrote, and each field is compared with the live
			// comic.
			Comic saved = ComicLoader.loadComic(new File(comic.getPath()));
			assertEquals(comic.getName(), saved.getName());
			assertEquals(comic.getOriginalStart(), saved.getOriginalStart());
			assertEquals(comic.getDescription(), saved.getDescription());
			assertEquals(comic.getNext().pattern(), saved.getNext().pattern());
			assertEquals(comic.getTitle().pattern(), saved.getTitle().pattern());
			assertEquals(comic.getTitleFormat(), saved.getTitleFormat());
			assertEquals(comic.getImage().pattern(), saved.getImage().pattern());
			assertEquals(comic.getText().pattern(), saved.getText().pattern());
			assertEquals(comic.getTextFormat(), saved.getTextFormat());
			assertEquals(2, saved.URLCount());
			assertEquals("Archive", saved.getURLName(1));
			assertEquals(comic.getURL(1), saved.getURL(1));
			assertEquals("", saved.getTags());

			Work.menu(comic, "Edit");
			details = Work.window(Details.class);
			Work.click(details.getContentPane(), "cancel");
			assertFalse(details.isDisplayable());
		}
		finally
		{
			Work.stop(main);
		}
	}

	/**
	 * Saves on the event thread, since the error message is a modal dialog, and closes the dialog there,
	 * so that it closes only once it waits.
	 */
	static String refused(Details details) throws Exception
	{
		// invokeLater, not a direct click: doClick would block inside the modal dialog's loop, and
		// the test thread must stay free to find and close it.
		SwingUtilities.invokeLater(() -> Work.click(details.getContentPane(), "save"));
		Work.waitFor(() -> Work.window(JDialog.class) != null);
		JDialog dialog = Work.window(JDialog.class);
		// The dialog's first content component is the JOptionPane holding the message.
		String message = ((JOptionPane) dialog.getContentPane().getComponent(0)).getMessage().toString();
		SwingUtilities.invokeAndWait(dialog::dispose);
		// The empty task runs after everything queued before it, so the save handler has returned
		// before isDisplayable is checked.
		SwingUtilities.invokeAndWait(() -> {});
		assertTrue(details.isDisplayable());
		return message;
	}
}
