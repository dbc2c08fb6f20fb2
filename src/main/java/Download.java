/*
 * Static helpers for HTTP fetching: fixURL cleans a scraped link and resolves it against the page
 * it came from, getPage reads a page as text, and image streams a resource into a file while
 * reporting through a Progress callback. image drives the callback in a fixed order: progress 0
 * and CONNECTING, then DOWNLOADING with repeated progress values, then one of CANCELLED, COMPLETE
 * or ERROR. On CANCELLED or ERROR the target file is deleted, so a file left after COMPLETE holds
 * the whole body. Most failures come back as null, "" or State.ERROR rather than as exceptions.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;

class Download
{
	/**
	 * Lifecycle values passed to Progress.setState and returned by image.
	 */
	public enum State
	{
		IDLE,
		CONNECTING,
		DOWNLOADING,
		CANCELLED,
		COMPLETE,
		ERROR,
	};

	/**
	 * Any failure, including a malformed referrer string, yields null without printing anything.
	 */
	public static URL fixURL(final String referrer, final String url)
	{
		try
		{
			return fixURL(new URL(referrer), url);
		}
		catch (final Exception e)
		{
		}
		return null;
	}

	public static URL fixURL(final URL referrer, String url)
	{
		URL target = null;

		try
		{
			// The link is cleaned up first: spaces are encoded, "&amp;" is decoded, an escaped
			// "\/" becomes "/", and newlines are dropped.
			url = url.replaceAll(" ", "%20");
			url = url.replaceAll("&amp;", "&");
			url = url.replaceAll("\\\\/", "/");
			url = url.replaceAll("\n", "");

			if (url.startsWith("http://"))
			{
				target = new URL(url);
			}
			else if (url.startsWith("?"))
			{
				target = new URL(referrer, referrer.getPath() + url);
			}
			else if (url.startsWith("."))
			{
				target = new URL(referrer, url);
			}
			else if (url.matches("^[^/?]*\\.[^/?]*/.*"))
			{
				target = new URL("http://" + url);
			}
			else
			{
				target = new URL(referrer, url);
			}
		}
		catch (final MalformedURLException e)
		{
			System.out.println("Bad URL: " + url);
		}

		return target;
	}

	/**
	 * Returns the URL on the first line followed by each body line plus "\n", or "" if the body is
	 * empty or any exception occurs; missing pages, unknown hosts and refused connections fail
	 * without a message.
	 */
	public static String getPage(final URL url, final String referrer)
	{
		try
		{
			final URLConnection connection = url.openConnection();
			connection.setRequestProperty("User-Agent", "Mozilla 5.0");

			final BufferedReader reader = new BufferedReader(
				new InputStreamReader(connection.getInputStream()));
			String line;

			String page = "";
			boolean content = false;

			// read in page
			page += url.toString() + "\n";
			while ((line = reader.readLine()) != null)
			{
				page += line + "\n";
				content = true;
			}
			reader.close();

			// The URL is already in page, so this flag is what tells an empty body apart from a
			// real one.
			if (content == false)
			{
				return "";
			}

			return page;
		}
		catch (final FileNotFoundException e)
		{
		}
		catch (final UnknownHostException hosterror)
		{
		}
		catch (final ConnectException hosterror)
		{
		}
		catch (final Exception error)
		{
			System.out.println("Error reading page: " + url + " [" + error
				+ "]");
		}

		return "";
	}

	/**
	 * image polls cancelled() after each block, so cancellation takes effect only once the current
	 * read returns.
	 */
	public interface Progress
	{
		void setProgress(float progress);

		void setState(State state);

		boolean cancelled();
	};

	public static State image(final URL target, final String referrer,
		final File tempfile, final Progress progress)
	{
		final String file = tempfile.toString();

		try
		{
			progress.setProgress(0.00f);
			progress.setState(State.CONNECTING);
			final URLConnection connection = target.openConnection();
			connection.setRequestProperty("Referer", referrer);

			// -1 means the server sent no Content-Length.
			final int max = connection.getContentLength();
			if (max == -1)
			{
				System.out.println("Warning: no content-length specified");
			}
			final InputStream streamer = connection.getInputStream();

			System.out.println("Download: " + file.toString());
			final FileOutputStream stream = new FileOutputStream(file);

			// download file
			int length = 4096;
			final byte[] bytes = new byte[4096];
			int read = 0;
			int available = 0;

			progress.setState(State.DOWNLOADING);
			while (available >= 0)
			{
				// When the length is unknown, each read is sized to what the stream has available,
				// capped at the buffer size; with nothing available it asks for a whole buffer, which
				// waits for more data or the end of the stream.
				if (max == -1)
				{
					length = streamer.available();

					if (length == 0 || length > 4096)
					{
						length = 4096;
					}
				}
				else
				{
					// Clamps the last request to what remains: with max 10000, after two 4096-byte
					// reads read is 8192, so length drops to 1808; once read reaches 10000 the
					// next pass breaks.
					if (read + length > max)
					{
						length = max - read;
					}
					if (read == max)
					{
						break;
					}
				}

				available = streamer.read(bytes, 0, length);
				if (available > 0)
				{
					read += available;
					stream.write(bytes, 0, available);
				}

				// With no known size progress grows by 0.01 per byte, so after 4096 bytes it
				// reports 40.96 rather than a fraction of 1.
				if (max < 0)
				{
					progress.setProgress(0.01f * read);
				}
				else
				{
					progress.setProgress((float)read / max);
				}

				// A cancel closes both streams, deletes the partial file and reports 1.0 as the
				// last progress value.
				if (progress.cancelled() == true)
				{
					progress.setState(State.CANCELLED);

					streamer.close();
					stream.close();

					tempfile.delete();
					progress.setProgress(1.0f);
					return State.CANCELLED;
				}
			}
			System.out.println("Image " + file.toString() + " : " + read
				+ "bytes downloaded");

			streamer.close();
			stream.close();
			// Only a known size can trigger this; throwing routes a short stream to the catch,
			// which deletes the file and reports ERROR.
			if (read < max)
			{
				throw new IOException("stream ended after " + read + " of " + max + " bytes");
			}
			progress.setState(State.COMPLETE);
			return State.COMPLETE;
		}
		catch (final IOException error)
		{
			System.out.println("Download Error: " + error);

			progress.setState(State.ERROR);
			tempfile.delete();
			return State.ERROR;
		}
	}
}
