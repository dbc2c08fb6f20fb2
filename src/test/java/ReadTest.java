/*
 * Opens an updated comic in the reader and steps through it with the panel's buttons, checking the
 * read position, the page model and the shown image's width after each step. The added page whose
 * image is missing shows panel.error. A zoom of 2.0 scales the image. Two pages served by
 * Work.once check that an image sent without a length is shown, while one cut short gives the
 * error icon.
 */
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ReadTest
{
	@Test
	void readingShowsFetchedImagesAndMovesThroughThePages() throws Exception
	{
		Work.reset();
		Work.standIn();
		Main main = Work.start();
		try
		{
			Comic comic = Work.find("Pixel Pals");
			Work.updated(comic);
			Work.addMissingPage(comic);

			Work.menu(comic, "View");
			ComicPanel panel = main.comic;
			assertEquals(Main.TITLE + " - Pixel Pals", main.window.getTitle());
			// shows waits until exactly one image is shown and its icon has the given width.
			shows(panel, 60);

			Work.click(panel, "next");
			assertEquals(1, comic.getRead());
			assertEquals(1, ((ComicPanel.PageModel) panel.pages.getModel()).getPage());
			shows(panel, 80);
			Work.click(panel, "last");
			assertEquals(3, comic.getRead());
			// The last page is the added one with no image on the site, so the error icon is
			// shown.
			Work.waitFor(() -> panel.images.get(0) == panel.error);
			Work.click(panel, "previous");
			assertEquals(2, comic.getRead());
			shows(panel, 100);
			Work.click(panel, "first");
			assertEquals(0, comic.getRead());
			shows(panel, 60);

			// The navigation bar's last component is the zoom MenuButton.
			Work.click(((MenuButton) panel.navigation.getComponent(panel.navigation.getComponentCount() - 1)).popup, "2.0");
			assertEquals(2.0, panel.zoom);
			shows(panel, 120);

			// an image sent without its length, then one cut short of its length
			byte[] png = Work.png("20260101");
			Work.addPage(comic, Work.once("Connection: close\r\n", png));
			Work.addPage(comic, Work.once("Content-Length: " + png.length + "\r\n", Arrays.copyOf(png, png.length / 2)));
			// The last page is the cut-short image, which gives the error icon; the page before
			// it, sent without a length, shows at the zoomed width.
			Work.click(panel, "last");
			Work.waitFor(() -> panel.images.get(0) == panel.error);
			Work.click(panel, "previous");
			shows(panel, 120);
		}
		finally
		{
			Work.stop(main);
		}
	}

	static void shows(ComicPanel panel, int width) throws InterruptedException
	{
		Work.waitFor(() -> panel.images.size() == 1 && panel.images.get(0).getIconWidth() == width);
	}
}
