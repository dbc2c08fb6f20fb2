import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The tests' working folder (surefire's workingDirectory): comics/, comics.txt and the started
 * program.
 */
class Work
{
	static void reset() throws IOException
	{
		delete(new File("comics"));
		delete(new File("comics.txt"));
		new File("comics").mkdirs();
	}

	static void delete(File file)
	{
		File[] items = file.listFiles();
		if (items != null)
			for (File item : items)
				delete(item);
		file.delete();
	}

	static void write(String path, String text) throws IOException
	{
		File file = new File(path).getAbsoluteFile();
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	static String read(String path) throws IOException
	{
		return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * A comic with pages page 1..pages in its data.txt, one image each.
	 */
	static void comic(String name, int pages, String tags) throws IOException
	{
		write("comics/" + name + "/comic.txt", "name=" + name + "\nstart=http://" + name + ".test/1\n"
			+ "next=@<a href=\"([^\"]*)\">Next@\nimages=@<img src=\"([^\"]*)\"@\ntags=" + tags + "\n");
		String data = "http://" + name + ".test/" + pages + "\n";
		for (int p = 1; p <= pages; p++)
			data += "0Page " + p + "\n1http://" + name + ".test/" + p + ".png\n";
		write("comics/" + name + "/data.txt", data);
	}

	static Main start()
	{
		Main.main(new String[0]);
		return Main.getInstance();
	}

	static Comic find(String name)
	{
		for (Comic comic : Main.getInstance().list.getData())
			if (comic.getName().equals(name))
				return comic;
		return null;
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException
	{
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++)
			Thread.sleep(50);
		assertTrue(done.getAsBoolean(), "timed out");
	}
}
