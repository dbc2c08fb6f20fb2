import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JList;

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

	static ComicWeb web;

	/**
	 * The stand-in comic of stubs/ in comics/, and the stand-in web behind Java's http proxy.
	 */
	static void standIn() throws IOException
	{
		write("comics/Pixel Pals/comic.txt", read(System.getProperty("stubs.dir") + "/comics/Pixel Pals/comic.txt"));
		web();
	}

	static void web() throws IOException
	{
		if (web == null)
		{
			web = new ComicWeb(0, new File(System.getProperty("stubs.dir"), "web"));
			Thread thread = new Thread(web);
			thread.setDaemon(true);
			thread.start();
			System.setProperty("http.proxyHost", "localhost");
			System.setProperty("http.proxyPort", Integer.toString(web.server.getLocalPort()));
		}
	}

	static Main start() throws ClassNotFoundException
	{
		// MouseEvent's class set-up takes the toolkit's lock: done first, before the window, it
		// cannot wait on an event thread that waits on it
		Class.forName(MouseEvent.class.getName());
		Main.main(new String[0]);
		return Main.getInstance();
	}

	static void stop(Main main)
	{
		main.comic.stop();
		main.window.dispose();
	}

	static void updated(Comic comic) throws InterruptedException
	{
		Updater.addComic(comic);
		finished(comic);
	}

	/**
	 * Appends a page whose image the stand-in site lacks.
	 */
	static void addMissingPage(Comic comic)
	{
		addPage(comic, "/comics/20260104.png");
	}

	static void addPage(Comic comic, String image)
	{
		Comic.Page page = new Comic.Page();
		page.imageUrl.add(image);
		comic.addPage(page);
	}

	/**
	 * The stand-in site's image of this day.
	 */
	static byte[] png(String day) throws IOException
	{
		return Files.readAllBytes(new File(System.getProperty("stubs.dir") + "/web/pixelpals.test/comics/" + day + ".png").toPath());
	}

	/**
	 * The address of an image on a server of this machine that answers one request with these
	 * header lines and body, then closes the connection.
	 */
	static String once(String head, byte[] body) throws IOException
	{
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("localhost"));
		Thread thread = new Thread(() -> {
			try (ServerSocket s = server; Socket socket = s.accept())
			{
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
				for (String line = in.readLine(); line != null && line.length() > 0; line = in.readLine())
					;
				socket.getOutputStream().write(("HTTP/1.1 200 OK\r\n" + head + "\r\n").getBytes("ISO-8859-1"));
				socket.getOutputStream().write(body);
			}
			catch (IOException e)
			{
				System.out.println(e);
			}
		});
		thread.setDaemon(true);
		thread.start();
		return "http://localhost:" + server.getLocalPort() + "/image.png";
	}

	static void finished(Comic comic) throws InterruptedException
	{
		waitFor(() -> comic.status != Status.WAITING && comic.status != Status.UPDATING);
	}

	/**
	 * Chooses an entry of the list's context menu, opened on this comic.
	 */
	static void menu(Comic comic, String entry)
	{
		JList<?> list = Main.getInstance().list.comicList;
		PopUp.popup(new MouseEvent(list, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, true), comic, Main.getInstance().list);
		click(PopUp.instance, entry);
		PopUp.instance.setVisible(false);
	}

	static <T extends Window> T window(Class<T> type)
	{
		for (Window window : Window.getWindows())
			if (type.isInstance(window) && window.isShowing())
				return type.cast(window);
		return null;
	}

	/**
	 * Clicks the button with this action command inside the container.
	 */
	static boolean click(Container container, String command)
	{
		for (Component c : container.getComponents())
		{
			if (c instanceof AbstractButton && command.equals(((AbstractButton) c).getActionCommand()))
			{
				((AbstractButton) c).doClick();
				return true;
			}
			if (c instanceof Container && click((Container) c, command))
				return true;
		}
		return false;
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
