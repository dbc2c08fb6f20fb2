/*
 * Updates a comic from ComicWeb, adds a page whose image ComicWeb lacks, and runs a Downloader
 * until its worker is done. Each fetched image must be stored under comic/ with its file name and
 * exactly the served bytes, and the missing one must leave no file. A second run serves an image
 * cut short of its Content-Length, which must not be kept. Finally, opening the comic must let the
 * first page find its stored file.
 */
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class DownloadTest
{
	@Test
	void downloadSavesEachPageImageForTheReader() throws Exception
	{
		Work.reset();
		Work.standIn();
		Main main = Work.start();
		try
		{
			Comic comic = Work.find("Pixel Pals");
			Work.updated(comic);
			Work.addMissingPage(comic);

			Downloader downloader = new Downloader(comic);
			// waitFor polls every 50 ms for up to 200 tries, then asserts, so a stuck worker fails
			// after about ten seconds.
			Work.waitFor(() -> downloader.worker.isDone());
			downloader.dispose();
			for (String day : new String[] { "20260101", "20260102", "20260103" })
				assertArrayEquals(Work.png(day),
					Files.readAllBytes(new File(comic.getPath() + "/comic/" + day + ".png").toPath()));
			assertFalse(new File(comic.getPath() + "/comic/20260104.png").exists());

			// an image cut short is not kept, since the next run would skip it
			byte[] png = Work.png("20260101");
			// Work.once answers one request, declaring the full length but sending only half the
			// bytes.
			Work.addPage(comic, Work.once("Content-Length: " + png.length + "\r\n", Arrays.copyOf(png, png.length / 2)));
			Downloader again = new Downloader(comic);
			Work.waitFor(() -> again.worker.isDone());
			again.dispose();
			assertFalse(new File(comic.getPath() + "/comic/image.png").exists());

			main.setComic(comic);
			Comic.Page first = comic.getPage(0);
			// The page's imageFile is filled after setComic returns, so it is polled for.
			Work.waitFor(() -> first.imageFile != null && first.imageFile.size() == 1);
			assertEquals(new File(comic.getPath() + "/comic/20260101.png"), first.imageFile.get(0));
		}
		finally
		{
			Work.stop(main);
		}
	}
}
