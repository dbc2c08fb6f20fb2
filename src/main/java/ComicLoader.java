/*
 * Reads and writes a comic's definition, its cached page list and the user's reading state as
 * line-based text files. loadComic builds a new Comic from comic.txt in the comic's directory,
 * adds a Homepage link when none is configured, then calls loadMeta to fill pages from data.txt in
 * the same directory. saveMeta writes pages back in the format loadMeta reads. saveUser and
 * loadUser store a ComicList's filters, sort and properties, the updater thread count, and each
 * comic's read position and watch flag. Each method catches exceptions and reports failure by
 * printing, by returning false, or by returning a null or partly filled comic.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Vector;
import java.util.regex.Pattern;

/*
 * Comic loading and saving
 */

class ComicLoader {

	/**
	 * Returns null when comic.txt cannot be opened, because the Comic is created only after the
	 * reader opens. A failure later in parsing returns the comic with whatever was read up to that
	 * line.
	 */
	public static Comic loadComic(File p) {
		BufferedReader d = null;
		Comic comic = null;

		try {
			String line;
			String index = "";

			// Load comic data
			File f = new File(p.getPath() + "/comic.txt");
			// When comic.txt is absent, a plugin.txt is renamed to it and a "data" entry is
			// deleted before reading. If neither file exists, f still names comic.txt and the
			// FileReader below fails.
			if (!f.exists()) {
				// Rename old script format
				f = new File(p.getPath() + "/plugin.txt");
				if (f.exists()) {
					f.renameTo(new File(p.getPath() + "/comic.txt"));
					f = new File(p.getPath() + "/comic.txt");
				}

				// Remove old cache
				f = new File(p.getPath() + "/data");
				if (f.exists()) {
					f.delete();
				}

				f = new File(p.getPath() + "/comic.txt");
			}

			d = new BufferedReader(new FileReader(f));
			// read comic description data
			comic = new Comic("test");
			// The "test" name stays only if the file has no name= line.
			comic.setPath(p.getPath());

			// Lines are matched by key prefix and the first match wins; unknown lines are skipped.
			// "urls=" must be tested before the plain "url" prefix, or a urls= line would be cut
			// at the wrong place.
			while ((line = d.readLine()) != null) {
				if (line.startsWith("name=")) {
					comic.setName(line.substring(5));
				} else if (line.startsWith("description=")) {
					comic.setDescription(line.substring(12));
				} else if (line.startsWith("start=")) {
					comic.setStart(line.substring(6), true);
				} else if (line.startsWith("next=@")) {
					// Pattern lines have the form key=@regex@replacement. For "next=@abc@x" the
					// split gives ["abc", "x"]. For "next=@abc@" the trailing empty part is
					// dropped, so the replacement is null. The regex cannot hold "@", and any
					// third part is ignored.
					String[] parts = line.substring(6).split("@");
					// DOTALL lets "." match across line breaks in page text. An invalid regex
					// throws PatternSyntaxException, which the general catch handles, ending the
					// read early.
					Pattern pattern = Pattern.compile(parts[0], Pattern.MULTILINE
							| Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
					if (parts.length == 1) {
						comic.setNext(pattern, null);
					} else {
						comic.setNext(pattern, parts[1]);
					}
				} else if (line.startsWith("images=@")) {
					String[] parts = line.substring(8).split("@");
					Pattern pattern = Pattern.compile(parts[0], Pattern.MULTILINE
							| Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
					if (parts.length == 1) {
						comic.setImages(pattern, null);
					} else {
						comic.setImages(pattern, parts[1]);
					}
				} else if (line.startsWith("title=@")) {
					String[] parts = line.substring(7).split("@");
					Pattern pattern = Pattern.compile(parts[0], Pattern.MULTILINE
							| Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
					if (parts.length == 1) {
						comic.setTitle(pattern, null);
					} else {
						comic.setTitle(pattern, parts[1]);
					}
				} else if (line.startsWith("text=@")) {
					String[] parts = line.substring(6).split("@");
					Pattern pattern = Pattern.compile(parts[0], Pattern.MULTILINE
							| Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
					if (parts.length == 1) {
						comic.setText(pattern, null);
					} else {
						comic.setText(pattern, parts[1]);
					}
				} else if (line.startsWith("tags=")) {
					String[] parts = line.substring(5).split(",");
					int t;
					for (t = 0; t < parts.length; t++) {
						comic.addTag(parts[t].trim());
					}
				} else if (line.startsWith("urls=")) {
					// Entries are comma separated as Name=address. An entry that does not split
					// into exactly two parts at "=" uses its first part as both name and address.
					String[] parts = line.substring(5).split(",");
					int t;
					for (t = 0; t < parts.length; t++) {
						String[] link = parts[t].split("=");
						if (link.length == 2) {
							comic.addURL(link[0].trim(), link[1].trim());
						} else {
							comic.addURL(link[0].trim(), link[0].trim());
						}
					}
				} else if (line.startsWith("url")) {
					// substring(4) skips "url" plus one separator character, so "url Home=x" gives
					// the name Home and the address x.
					String[] parts = line.substring(4).split("=");
					if (parts.length == 2) {
						comic.addURL(parts[0].trim(), parts[1].trim());
					} else {
						comic.addURL(parts[0].trim(), parts[0].trim());
					}
				}
			}

			if (comic.URLCount() == 0) {
				// Generate default link
				int pos = comic.getStart().lastIndexOf("/");
				String base;
				if (pos == -1) {
					base = comic.getStart();
				} else {
					base = comic.getStart().substring(0, pos);
				}
				if (base.matches(".*comicgenesis.*")) {
					base = base + "/../";
				}
				comic.addURL("Homepage", base);
			}

			// Load cached page data
			loadMeta(comic, p.getPath() + "/data.txt");

		} catch (FileNotFoundException e) {

			return comic;
		} catch (Exception error) {
			error.printStackTrace();
		} finally {
			// Runs on every path, including the early return above, so the reader is always closed
			// once opened.
			try {
				if (d != null) {
					d.close();
				}
			} catch (IOException e) {
			} // OK
		}

		return comic;
	}

	/**
	 * The first line is passed to setStart, so an empty file passes null. Each page record opens
	 * with a "0" line holding the title. It is followed by "1" lines, one image address each, and
	 * an optional "2" line holding text. "3" lines and other lines are skipped. Returns false when
	 * the file is missing or on any other exception; pages parsed before the error remain added.
	 */
	public static boolean loadMeta(Comic comic, String path) {
		BufferedReader d = null;
		try {
			d = new BufferedReader(new FileReader(path));
			String line;

			// First line is where to start
			comic.setStart(d.readLine());
			Comic.Page page = null;

			while ((line = d.readLine()) != null) {
				if (line.startsWith("0")) {
					// new page
					if (page != null) {
						// A page is added only when the next "0" line or the end of file arrives,
						// so "1" and "2" lines attach to the latest title. Lines before the first
						// "0" are dropped because page is still null.
						comic.addPage(page);
					}
					page = new Comic.Page();

					page.title = line.substring(1);
				} else if (line.startsWith("1")) {
					// page image
					if (page != null) {
						// The list is created lazily, so a page with no "1" lines keeps a null
						// imageUrl, which saveMeta reports as a warning.
						if (page.imageUrl == null) {
							page.imageUrl = new Vector<String>();
						}
						page.imageUrl.add(line.substring(1));
					}
				} else if (line.startsWith("2")) {
					if (page != null) {
						// A second "2" line for the same page replaces the first.
						page.text = line.substring(1);
					}
				} else if (line.startsWith("3")) {

				}
			}

			if (page != null) {
				comic.addPage(page);
			}

			d.close();
		} catch (FileNotFoundException e) {
			return false;
		} catch (Exception error) {
			System.out.println(error);
			error.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * Writes the start address, then for each page "0"+title, "1"+each image address, and
	 * "2"+text. Text is written only when the page has an image list and the text is non-empty. A
	 * missing or unwritable file also stores the message on the comic through setError. Returns
	 * true only after the writer closes.
	 */
	public static boolean saveMeta(Comic comic, String p) {
		try {
			BufferedWriter out = new BufferedWriter(new FileWriter(p));

			out.write(comic.getStart() + "\n");
			Comic.Page page;

			for (int c = 0; c < comic.getSize(); c++) {
				page = comic.getPage(c);
				out.write("0" + page.title + "\n");
				// Add page images
				if (page.imageUrl != null) {
					for (int i = 0; i < page.imageUrl.size(); i++) {
						out.write("1" + page.imageUrl.elementAt(i) + "\n");
					}
					if (page.text != null && page.text.length() > 0) {
						out.write("2" + page.text + "\n");
					}
				} else {
					System.out.println("Warning: " + comic.getName() + " page "
							+ c + " has no pages");
				}
			}
			out.close();
			return true;
		} catch (OutOfMemoryError e) {
			System.out.println(comic.getName() + " - Failed to save: Out of Memory");
			return false; 
		} catch (FileNotFoundException e) {			
			comic.setError("Failed to save updates: " + e.getLocalizedMessage());
			System.out.println("Failed to save updates: " + e.getLocalizedMessage());
			return false; 
		} catch (Exception error) {
			System.out.println("Failed to save comic \n" + error);
			error.printStackTrace();
			return false; 
		}
	}

	/**
	 * Writes a "#filters" header, the filter text and a sort line, the properties text, a threads
	 * line and a blank line, then one line per comic. The stored count is getRead()+1, so a comic
	 * at index 4 is written as "Name: 5", with " *" appended when watched. Comics at index 0 that
	 * are not watched are left out. Any failure is only printed, and the file may be left partial.
	 */
	public static void saveUser(ComicList list, String p) {
		try {
			Vector<Comic> comics = list.getData();
			// Write Data
			BufferedWriter output = new BufferedWriter(new FileWriter(p));
			output.write("#filters\n" + list.getFilters() + "sort=" + list.getSort() + "\n\n");

			// Save properties
			output.write(Main.getInstance().getProperties());

			// Save Threads
			output.write("threads=" + Updater.getMaxThreads() + "\n");

			output.write("\n");
			Comic comic;
			for (int x = 0; x < comics.size(); x++) {
				comic = comics.elementAt(x);
				if (comic.getRead() > 0 || comic.isWatched()) {
					output.write(comic.getName() + ": " + (comic.getRead() + 1));
					if (comic.isWatched()) {
						output.write(" *");
					}
					output.write("\n");
				}
			}
			output.close();
			System.out.println("User data saved.");
		} catch (Exception error) {
			System.out.println("Failed to save data \n" + error);
		}
	}

	/**
	 * Returns true after every line is applied and list.update() runs. Returns false when the file
	 * is missing or on any other exception.
	 */
	public static boolean loadUser(ComicList list, String p) {
		BufferedReader in = null;
		try {
			Vector<Comic> comics = list.getData();
			in = new BufferedReader(new FileReader(p));
			String line;
			boolean watched;
			String[] parts;
			int y;
			int read;

			while ((line = in.readLine()) != null) {
				// A line ending in ": count", with " *" when watched, is a comic entry. It is split at
				// that ":" alone, since a name or a filter may hold one too.
				parts = line.trim().split(":(?=\\s*\\d+(\\s+\\*)?$)");
				// For "My Comic: 12 *", parts becomes "My Comic" and "12 *". data becomes ["12",
				// "*"], so watched is true and setRead(11) undoes the +1 added by saveUser. A
				// non-numeric count throws and ends the whole load with false.
				if (parts.length == 2) {
					String[] data = parts[1].trim().split("[ \t]");
					read = Integer.parseInt(data[0]);
					watched = false;
					if (data.length > 1) {
						watched = data[1].trim().equals("*");
					}

					// There is no break, so every comic with that exact name is updated. Names not
					// in the list are ignored.
					for (y = 0; y < comics.size(); y++) {
						if (parts[0].equals(comics.elementAt(y).getName())) {
							comics.elementAt(y).setWatched(watched);
							comics.elementAt(y).setRead(read - 1);
						}
					}
				} else {
					// Other lines must split into exactly two parts at "=". The "#filters" header,
					// blank lines and values that contain "=" are skipped.
					String[] data = line.trim().split("=");
					if (data.length == 2) {
						data[1] = data[1].trim();

						if (data[0].equals("filter")) {
							list.setFilter(data[1], true);
						} else if (data[0].equals("sort")) {
							// A sort value goes to setFilter in the same way as a filter value.
							list.setFilter(data[1], true);
						} else {
							// "true" becomes 1 and "false" becomes 0. Any other value is parsed as
							// an integer, and a non-number leaves 0. Known keys are then applied;
							// "maximised" is stored under "max", threads only when positive, and
							// unknown keys are dropped.
							int i = 0;

							if (data[1].equals("true")) {
								i = 1;
							} else if (data[1].equals("false")) {
								i = 0;
							} else {
								try {
									i = Integer.parseInt(data[1]);
								} catch (Exception e) {
								} // OK
							}

							if (data[0].equals("update")) {
								Main.getInstance().setProperty("update", i);
							}
							if (data[0].equals("threads") && i > 0) {
								Updater.setMaxThreads(i);
							}

							if (data[0].equals("width")) {
								Main.getInstance().setProperty("width", i);
							}
							if (data[0].equals("height")) {
								Main.getInstance().setProperty("height", i);
							}
							if (data[0].equals("maximised")) {
								Main.getInstance().setProperty("max", i);
							}
							if (data[0].equals("split")) {
								Main.getInstance().setProperty("split", i);
							}

						}
					}
				}
			}

			in.close();
			// Runs once after all entries are applied, so the list refreshes with the final
			// filters and read positions.
			list.update();
		} catch (FileNotFoundException e) {
			return false;
		} catch (Exception e) {
			System.out.println(e);
			e.printStackTrace();
			try {
				in.close();
			} catch (Exception c) {
			} // OK
			return false;
		}
		return true;
	}
}
