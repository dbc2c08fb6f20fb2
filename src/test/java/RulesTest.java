/*
 * Checks two pure helpers without the window: Download.fixURL, which resolves a link against the
 * page it came from, and Updater.find, which applies a pattern and fills a format from its groups.
 */
import java.net.URL;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class RulesTest
{
	@Test
	void fixURLResolvesEachKindOfLink() throws Exception
	{
		URL page = new URL("http://pixelpals.test/d/20260101.html?p=1");
		assertEquals("http://other.test/a.html", Download.fixURL(page, "http://other.test/a.html").toString());
		assertEquals("http://pixelpals.test/d/20260102.html", Download.fixURL(page, "20260102.html").toString());
		// A link made only of a query keeps the page's path and replaces its query.
		assertEquals("http://pixelpals.test/d/20260101.html?p=2", Download.fixURL(page, "?p=2").toString());
		assertEquals("http://pixelpals.test/d/20260102.html", Download.fixURL(page, "./20260102.html").toString());
	}

	@Test
	void findFillsTheFormatOrTakesTheFirstGroup()
	{
		Updater updater = new Updater();
		Pattern date = Pattern.compile("/d/(....)(..)(..)\\.html");
		String src = "http://pixelpals.test/d/20260103.html\n";
		// Each $n is replaced by group n, so "$3-$2-$1" writes the three groups in reverse order.
		assertEquals("03-01-2026", updater.find(date, "$3-$2-$1", src));
		// With no format the first group is returned, and with no match an empty string.
		assertEquals("2026", updater.find(date, null, src));
		assertEquals("", updater.find(date, null, "no date here"));
	}
}
