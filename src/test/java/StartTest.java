import java.awt.Dimension;
import java.io.File;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class StartTest
{
	@Test
	void startLoadsComicsAndSettingsAndClosingSavesThem() throws Exception
	{
		Work.reset();
		Work.comic("Alpha", 3, "");
		Work.comic("Beta", 2, "");
		new File("comics/Empty").mkdirs();
		Work.write("comics.txt", "Alpha: 2 *\nBeta: 1\nwidth=900\nheight=700\nsplit=250\nupdate=false\nthreads=3\n");

		Main main = Work.start();
		try
		{
			assertEquals(2, main.list.getData().size());
			Comic alpha = Work.find("Alpha");
			assertEquals(3, alpha.getSize());
			assertEquals(1, alpha.getRead());
			assertTrue(alpha.isWatched());
			assertEquals(2, Work.find("Beta").getSize());
			assertFalse(Work.find("Beta").isWatched());
			assertEquals(new Dimension(900, 700), main.window.getSize());
			assertEquals(250, main.base.getDividerLocation());
			assertEquals(3, Updater.getMaxThreads());

			main.windowClosing(null);
			String saved = Work.read("comics.txt");
			for (String line : new String[] { "Alpha: 2 *", "width=900", "height=700", "split=250", "update=false", "threads=3" })
				assertTrue(saved.contains(line + "\n"), line);
			assertFalse(saved.contains("Beta"));
		}
		finally
		{
			main.comic.stop();
		}
	}
}
