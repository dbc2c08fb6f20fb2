/*
 * Updates a comic from ComicWeb's pages and checks the fetched pages' titles, addresses, image
 * paths and text, along with what ComicLoader reads back from disk. A second update finds no new
 * pages, Clear followed by an update refetches with the read position at 0, and a comic whose
 * update fails is left with no pages and no data.txt. The second test starts with update=true and
 * checks that only the watched comic is updated.
 */
import java.io.File;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class UpdateTest
{
	@Test
	void updateFetchesPagesAndResumesWithoutNewOnes() throws Exception
	{
		Work.reset();
		Work.standIn();
		// Gone's update is expected to fail, ending in ERROR.
		Work.write("comics/Gone/comic.txt", "name=Gone\nstart=http://pixelpals.test/d/19990101.html\nnext=@next\nimages=@img\n");
		Main main = Work.start();
		try
		{
			Comic comic = Work.find("Pixel Pals");
			Work.menu(comic, "Update");
			Work.finished(comic);
			assertEquals(Status.UPDATED, comic.status);
			assertEquals(3, comic.getSize());
			assertEquals("1: 01-01-2026", comic.getPage(0).title);
			Comic.Page last = comic.getPage(2);
			assertEquals("3: 03-01-2026", last.title);
			assertEquals("http://pixelpals.test/d/20260103.html", last.url);
			assertEquals(Arrays.asList("/comics/20260103.png"), last.imageUrl);
			assertEquals("Blue ends it", last.text);
			Comic saved = ComicLoader.loadComic(new File(comic.getPath()));
			assertEquals(3, saved.getSize());
			// The saved start is the address the next update resumes from, not the comic's first
			// page.
			assertEquals("http://pixelpals.test/d/20260102.html", saved.getStart());

			Work.updated(comic);
			// With no new pages the status returns to NORMAL and the size stays 3.
			assertEquals(Status.NORMAL, comic.status);
			assertEquals(3, comic.getSize());
			assertEquals("2: 02-01-2026", comic.getPage(1).title);
			assertEquals("3: 03-01-2026", comic.getPage(2).title);

			Work.menu(comic, "Clear");
			Work.updated(comic);
			assertEquals(0, comic.getRead());

			Comic gone = Work.find("Gone");
			Work.updated(gone);
			assertEquals(Status.ERROR, gone.status);
			assertEquals(0, gone.getSize());
			// A failed update writes no data.txt.
			assertFalse(new File("comics/Gone/data.txt").exists());
		}
		finally
		{
			Work.stop(main);
		}
	}

	@Test
	void startWithUpdateOnQueuesTheWatchedComics() throws Exception
	{
		Work.reset();
		Work.standIn();
		Work.comic("Alpha", 2, "");
		// With update=true, the watched Pixel Pals is queued at start, while unwatched Alpha stays
		// NORMAL.
		Work.write("comics.txt", "Pixel Pals: 1 *\nupdate=true\n");
		Main main = Work.start();
		try
		{
			Comic comic = Work.find("Pixel Pals");
			Work.finished(comic);
			assertEquals(Status.UPDATED, comic.status);
			assertEquals(3, comic.getSize());
			assertEquals(Status.NORMAL, Work.find("Alpha").status);
		}
		finally
		{
			Work.stop(main);
		}
	}
}
