/*
 * Stand-in for the web, for tries and tests on a machine that reaches no web site: a small HTTP
 * server that answers each host's pages from the files under web/HOST/, and does the search
 * engine's work for the address that Details.altaVista asks.
 *
 * Run: java stubs/ComicWeb.java PORT [WEB-FOLDER, default stubs/web], then point the program's
 * http:// requests at it with -Dhttp.proxyHost=localhost -Dhttp.proxyPort=PORT.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Locale;

public class ComicWeb implements Runnable
{
	static final String SEARCH = "www.altavista.com/web/results";

	final ServerSocket server;
	final File root;

	ComicWeb(int port, File root) throws IOException
	{
		this.server = new ServerSocket(port, 50, InetAddress.getByName("localhost"));
		this.root = root;
	}

	public static void main(String[] args) throws IOException
	{
		ComicWeb web = new ComicWeb(Integer.parseInt(args[0]), new File(args.length > 1 ? args[1] : "stubs/web"));
		System.out.println("ComicWeb: port " + web.server.getLocalPort() + ", sites in " + web.root);
		web.run();
	}

	public void run()
	{
		while (!server.isClosed())
		{
			try
			{
				final Socket socket = server.accept();
				Thread answer = new Thread(() -> answer(socket), "ComicWeb");
				answer.setDaemon(true);
				answer.start();
			}
			catch (IOException e)
			{
				System.out.println("ComicWeb: " + e);
			}
		}
	}

	void answer(Socket socket)
	{
		try (Socket s = socket)
		{
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
			String request = in.readLine();
			String host = "";
			for (String line = in.readLine(); line != null && line.length() > 0; line = in.readLine())
				if (line.toLowerCase(Locale.ROOT).startsWith("host:"))
					host = line.substring(5).trim().replaceFirst(":\\d+$", "");
			if (request == null)
				return;

			// a proxied request names the whole address, a direct one only the path
			String target = request.split(" ")[1];
			if (target.startsWith("http://"))
			{
				URL url = new URL(target);
				host = url.getHost();
				target = url.getFile();
			}
			String query = target.contains("?") ? target.substring(target.indexOf('?') + 1) : "";
			String path = target.replaceFirst("\\?.*", "");
			System.out.println("ComicWeb: " + host + target);

			if ((host + path).equals(SEARCH))
			{
				send(s, "200 OK", "text/html", search(query).getBytes("UTF-8"));
				return;
			}
			File file = new File(root, host + (path.endsWith("/") ? path + "index.html" : path));
			if (file.isFile())
				send(s, "200 OK", type(file.getName()), Files.readAllBytes(file.toPath()));
			else
				send(s, "404 Not Found", "text/html", ("<html>Not found: " + host + path + "</html>").getBytes("UTF-8"));
		}
		catch (IOException e)
		{
			System.out.println("ComicWeb: " + e);
		}
	}

	/**
	 * One result for each site whose index.html holds every word of q, case ignored.
	 */
	String search(String query) throws IOException
	{
		String q = "";
		for (String part : query.split("&"))
			if (part.startsWith("q="))
				q = URLDecoder.decode(part.substring(2), "UTF-8");

		String page = "<html><body>\n";
		File[] sites = root.listFiles();
		if (sites != null)
		{
			for (File site : sites)
			{
				File index = new File(site, "index.html");
				if (!index.isFile())
					continue;
				String text = new String(Files.readAllBytes(index.toPath()), "UTF-8").toLowerCase(Locale.ROOT);
				boolean all = true;
				for (String word : q.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+"))
					all &= text.contains(word);
				if (all)
					page += "<span class=ngrn>" + site.getName() + "/</span>\n";
			}
		}
		return page + "</body></html>\n";
	}

	static String type(String name)
	{
		if (name.endsWith(".html"))
			return "text/html";
		if (name.endsWith(".png"))
			return "image/png";
		if (name.endsWith(".gif"))
			return "image/gif";
		return "application/octet-stream";
	}

	static void send(Socket socket, String status, String type, byte[] body) throws IOException
	{
		OutputStream out = socket.getOutputStream();
		out.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
			+ "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
		out.write(body);
		out.flush();
	}
}
