/*
 * Shows a window for creating or editing one comic's scraping settings. The window is filled from
 * an existing Comic, or left blank when the comic is null. Button commands go through
 * actionPerformed. Search fills the empty fields by fetching pages and trying ordered lists of
 * candidate regular expressions. Save checks every expression against the live start page, then
 * updates the Comic, writes its comic.txt file and tells the list. All page fetches go through
 * getPage, which keeps the last page in lastURL/lastHTML, so a search followed by a save of the
 * same start URL fetches it once.
 */
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;

// Class to show / edit details
class Details extends JFrame implements ActionListener {
    /**
     * The comic being edited, or null while creating one; done replaces null with the comic it
     * builds.
     */
    Comic comic;
    /**
     * Receives new comics, tag filters and the refresh/update calls made after a successful save.
     */
    ComicList list;

    JPanel content = new JPanel();
    JTextField name = new JTextField();
    JTextField start = new JTextField();
    JTextField next = new JTextField();
    JTextField title = new JTextField();
    JTextField titleFormat = new JTextField();
    JTextField image = new JTextField();
    JTextField texts = new JTextField();
    JTextField textFormat = new JTextField();
    /**
     * Free text; on save its newlines are turned into <br> before it is stored.
     */
    JTextArea description = new JTextArea();
    /**
     * One "name = url" line per link; done splits each line at "=" and trims both sides, so the
     * lines written by the constructor and by search read back the same way.
     */
    JTextArea links = new JTextArea();
    JTextField tags = new JTextField();
    /**
     * Starts ticked, so a new comic is watched unless the box is cleared; an existing comic
     * overrides it.
     */
    JCheckBox watch = new JCheckBox("Watched", true);

    /**
     * Single-entry page cache for getPage: the URL text of the last successful fetch and its page
     * text, cleared together after a failed fetch or a save.
     */
    String lastHTML = null;
    String lastURL = null;

    /**
     * Builds and shows the window immediately; with a comic, every field is filled from it,
     * otherwise the fields stay empty for the user or Search to fill.
     */
    Details(Comic comic, ComicList list) {
        super();

        this.comic = comic;
        this.list = list;

        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setLocationByPlatform(true);
        setPreferredSize(new Dimension(360, 340));
        setResizable(false);

        if (comic == null) {
            setTitle("New Comic");
        } else {
            setTitle(comic.getName());
        }

        setIconImage(new ImageIcon(Main.getInstance().getClass().getResource("/down.png")).getImage());

        // Setup the form
        if (comic != null) {
            name.setText(comic.getName());
            start.setText(comic.getOriginalStart());

            // Next and image are read without a null check because done never saves a comic
            // without them; title and text are optional and may be null.
            next.setText(comic.getNext().toString());

            if (comic.getTitle() != null) {
                title.setText(comic.getTitle().toString());
            }

            titleFormat.setText(comic.getTitleFormat());

            image.setText(comic.getImage().toString());

            if (comic.getText() != null) {
                texts.setText(comic.getText().toString());
            }

            textFormat.setText(comic.getTextFormat());

            description.setText(comic.getDescription());

            // Rebuilds the link list as "name = url" lines, the same format done parses and search
            // appends.
            String l = "";
            for (int u = 0; u < comic.URLCount(); u++) {
                l += comic.getURLName(u) + " = " + comic.getURL(u) + "\n";
            }
            links.setText(l);

            tags.setText(comic.getTags());

            watch.setSelected(comic.isWatched());

            // Can't change the name of the comic
            name.setEnabled(false);
        }

        // Set preferred widths
        name.setPreferredSize(new Dimension(180, 24));
        start.setPreferredSize(new Dimension(180, 24));
        next.setPreferredSize(new Dimension(180, 24));
        title.setPreferredSize(new Dimension(180, 24));
        // The format fields are narrower so that each fits beside its expression field on one row.
        titleFormat.setPreferredSize(new Dimension(64, 24));
        image.setPreferredSize(new Dimension(180, 24));
        texts.setPreferredSize(new Dimension(180, 24));
        textFormat.setPreferredSize(new Dimension(64, 24));

        description.setLineWrap(true);
        description.setWrapStyleWord(true);
        JScrollPane descScrollPane = new JScrollPane();
        descScrollPane.setPreferredSize(new Dimension(180, 48));
        descScrollPane.getViewport().setView(description);

        links.setLineWrap(false);
        JScrollPane linkScrollPane = new JScrollPane();
        linkScrollPane.setPreferredSize(new Dimension(180, 48));
        linkScrollPane.getViewport().setView(links);
        linkScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        linkScrollPane.getViewport().setViewPosition(new Point(0, 0));

        // Add tool tips
        name.setToolTipText("<html>The name of the comic");
        start.setToolTipText("<html>The URL of the first page");
        next.setToolTipText("<html>Regular Expression matching the link to the next comic");
        title.setToolTipText("<html>Regular Expression matching the page title<br>Leave blank to use the page number");
        titleFormat.setToolTipText("<html>Output format for the title<br>Use $1, $2 etc to match the parts of the expression");
        image.setToolTipText("<html>Regular Expression matching the comic images");
        texts.setToolTipText("<html>Regular Expression matching tool tip text<br>Can be left blank");
        textFormat.setToolTipText("<html>Output format for the text<br>Use $1, $2 etc to match the parts of the expression");

        description.setToolTipText("<html>Short description of the comic");
        links.setToolTipText("<html>List of url links for this comic<br>Format: name=url, one link per line.<br>example: Home=www.homepage.com");
        tags.setToolTipText("<html>Tags for comic filters seperated by commas");

        // Layout
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
        // Each row comes from createLine; the Name row carries the Search button, and the Title
        // and Text rows carry their format field as the second component.
        content.add(Box.createVerticalStrut(8));
        content.add(createLine("Name ", name, new DButton("Search", null, "search", this, null)));
        content.add(createLine("Start", start, null));
        content.add(createLine("Next ", next, null));
        content.add(createLine("Title", title, titleFormat));
        content.add(createLine("Image", image, null));
        content.add(createLine("Text ", texts, textFormat));
        content.add(createLine("Desc ", descScrollPane, null));
        content.add(createLine("Links ", linkScrollPane, null));
        content.add(createLine("Tags ", tags, null));
        content.add(Box.createVerticalStrut(4));
        // Add buttons
        JPanel buttons = new JPanel();
        // Checkbox on the left, then glue that pushes Cancel and Save to the right edge.
        buttons.setLayout(new BoxLayout(buttons, BoxLayout.X_AXIS));
        buttons.add(Box.createHorizontalStrut(48));
        buttons.add(watch);
        buttons.add(Box.createHorizontalGlue());
        buttons.add(new DButton("Cancel", null, "cancel", this, null));
        buttons.add(new DButton("Save", null, "save", this, null));
        buttons.add(Box.createHorizontalStrut(8));
        content.add(buttons);
        content.add(Box.createVerticalStrut(8));
        setContentPane(content);

        // Show
        pack();
        setVisible(true);
    }

    /**
     * Lays out one row left to right: an 8-pixel margin, a 40-pixel label, the main component, an
     * optional second component and another 8-pixel margin; null components are skipped.
     */
    private JPanel createLine(String name, Component c, Component d) {
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
        p.add(Box.createHorizontalStrut(8));
        JLabel l = new JLabel(name);
        l.setPreferredSize(new Dimension(40, 24));
        p.add(l);
        if (c != null) {
            p.add(c);
        }
        if (d != null) {
            p.add(d);
        }
        p.add(Box.createHorizontalStrut(8));
        return p;
    }

    /**
     * The error flag only chooses the icon; the dialog has no parent component.
     */
    private void message(String s, boolean error) {
        JOptionPane.showMessageDialog(
                null, // component used to display message box
                s, // content of the message box
                "alert", // title of the message box
                (error ? JOptionPane.ERROR_MESSAGE : JOptionPane.PLAIN_MESSAGE)); // the type of icon to be displayed
    }

    /**
     * The commands are the action strings given to the DButtons: "search", "save" and "cancel";
     * any other command is only printed.
     */
    public void actionPerformed(ActionEvent e) {
        String cmd = e.getActionCommand();

        // Classify
        if (cmd.equals("search")) {
            search(name.getText());
        } else if (cmd.equals("save")) {
            // done runs only when validation returned null; otherwise the error is shown and the
            // window stays open for correction.
            String result = validateComic();
            if (result == null) {
                done();
            } else {
                message(result, true);
            }
        } else if (cmd.equals("cancel")) {
            dispose();
        } else {
            System.out.println("Action: " + cmd);
        }
    }

    // Test the details and return null if OK or an error message otherwise
    private String validateComic() {
        // Fetches the start page and requires the next and image expressions to match somewhere in
        // it; title and text are checked only when filled.
        try {
            if (name.getText().length() == 0) {
                return "Invalid Name";
            }
            if (start.getText().length() == 0) {
                return "Invalid Start Page";
            }

            String st = start.getText();
            if (!st.startsWith("http://") && !st.startsWith("https://")) {
                st = "http://" + st;
            }

            // getPage returns "" on any read failure, so an unreachable page shows up as "Invalid
            // Start Page" rather than as an exception.
            String h = getPage(new URL(st));
            if (h.length() == 0) {
                return "Invalid Start Page";
            }

            // The empty test runs first, so an empty expression is never compiled.
            if (next.getText().length() == 0 || !validate(next.getText(), h)) {
                return "Invalid next expression";
            }
            if (image.getText().length() == 0 || !validate(image.getText(), h)) {
                return "Invalid image expression";
            }

            if (title.getText().length() > 0) {
                if (!validate(title.getText(), h)) {
                    return "Invalid title expression";
                }
            }

            if (texts.getText().length() > 0) {
                if (!validate(texts.getText(), h)) {
                    return "Invalid text expression";
                }
            }

            // All seems fine
            return null;
        } catch (MalformedURLException ex) {
            // Within this try, only building the URL from the start field can throw this.
            return "Bad URL";
        } catch (Exception ex) {
            // Any other failure is reported with one generic message.
            return "Random Exception";
        }
    }

    // Validate the given expession against a string
    private boolean validate(String str, String h) {
        // Uses find, so the pattern only has to occur somewhere in the page; a pattern that fails
        // to compile counts as no match and surfaces as an "Invalid ... expression" message.
        try {
            return Pattern.compile(str, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL).matcher(h).find();
        } catch (PatternSyntaxException e) {
            // Bad Pattern
            return false;
        }
    }

    // Save information to comic
    private void done() {
        // Repeats the required-field checks, so no comic is built without a name, start, next or
        // image; a silent return leaves the window open.
        if (name.getText().length() == 0) {
            return;
        }
        if (start.getText().length() == 0) {
            return;
        }
        if (next.getText().length() == 0) {
            return;
        }
        if (image.getText().length() == 0) {
            return;
        }

        // Recorded before comic is replaced; it decides later whether the comic is added to the
        // list and whether a failed save resets it.
        boolean isNew = comic == null;
        if (isNew) {
            comic = new Comic("");
        }

        comic.setName(name.getText());
        // Receives the start text as typed, without the scheme validateComic may have added.
        comic.setStart(start.getText(), true);
        // Compiled with the same flags as validate, so the stored pattern behaves as the one that
        // was checked; done is only reached after validateComic compiled each filled expression.
        comic.setNext(Pattern.compile(next.getText(), Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL), null);
        comic.setImages(Pattern.compile(image.getText(), Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL), null);
        if (title.getText().length() > 0) {
            // An empty format field becomes null rather than an empty format string.
            String tf = titleFormat.getText().length() == 0 ? null : titleFormat.getText();
            comic.setTitle(Pattern.compile(title.getText(), Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL), tf);
        } else {
            // Clearing the title with nulls also keeps the title= line out of the file written
            // below.
            comic.setTitle(null, null);
        }
        if (texts.getText().length() > 0) {
            String tf = textFormat.getText().length() == 0 ? null : textFormat.getText();
            comic.setText(Pattern.compile(texts.getText(), Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL), tf);
        } else {
            comic.setText(null, null);
        }

        String desc = description.getText();
        // The description is written as a single description= line, so its newlines must not reach
        // the file.
        desc = desc.replaceAll("\n", "<br>");
        comic.setDescription(desc);

        comic.clearURL();
        String[] lines = links.getText().split("\n");
        for (int r = 0; r < lines.length; r++) {
            if (lines[r].length() > 0) {
                // Only lines with exactly one "=" are kept. A URL that itself contains "=" splits
                // into more parts and the line is dropped. The parts are trimmed, as ComicLoader
                // does.
                String[] link = lines[r].split("=");
                if (link.length == 2) {
                    comic.addURL(link[0].trim(), link[1].trim());
                }
            }
        }

        comic.clearTags();
        // An empty tags field splits into one empty string, which addTag drops. The filters come
        // from the tags that were kept.
        String[] tagNames = tags.getText().split(",");
        for (int r = 0; r < tagNames.length; r++) {
            comic.addTag(tagNames[r].trim());
        }
        for (String tag : comic.getTagSet()) {
            list.addFilter(tag);
        }

        comic.setWatched(watch.isSelected());

        // Save the comic
        if (comic.getPath() == null) {
            // A comic without a folder gets comics/<name> relative to the working directory; mkdir
            // makes only that last level, and if the folder can't be made the FileWriter below
            // throws and the error branch runs.
            File d = new File("comics/" + comic.getName());
            if (!d.exists()) {
                d.mkdir();
            }
            comic.setPath(d.toString());
        }

        // The file is rewritten in full on each save.
        File comicFile = new File(comic.getPath() + "/comic.txt");
        try {
            BufferedWriter output = new BufferedWriter(new FileWriter(comicFile));

            // Writes key=value lines; each expression entry is "@" plus the expression, with "@"
            // plus the format appended only when a format is set, so a next expression N without a
            // format is written as next=@N.
            output.write("name=" + comic.getName() + "\n");
            if (comic.getDescription().length() > 0) {
                output.write("description=" + comic.getDescription() + "\n");
            }
            output.write("start=" + comic.getOriginalStart() + "\n");
            output.write("next=@" + comic.getNext());
            if (comic.getNextFormat() != null) {
                output.write("@" + comic.getNextFormat());
            }
            output.write("\n");
            if (comic.getTitle() != null) {
                output.write("title=@" + comic.getTitle());
                if (comic.getTitleFormat() != null) {
                    output.write("@" + comic.getTitleFormat());
                }
                output.write("\n");
            }
            output.write("images=@" + comic.getImage());
            if (comic.getImagesFormat() != null) {
                output.write("@" + comic.getImagesFormat());
            }
            output.write("\n");
            if (comic.getText() != null) {
                output.write("text=@" + comic.getText());
                if (comic.getTextFormat() != null) {
                    output.write("@" + comic.getTextFormat());
                }
                output.write("\n");
            }

            // Each link becomes its own "url name=url" line, in the comic's stored order.
            for (int i = 0; i < comic.URLCount(); i++) {
                output.write("url " + comic.getURLName(i) + "=" + comic.getURL(i) + "\n");
            }

            // Tags are written last, and only when any were kept.
            String t = comic.getTags();
            if (t.length() > 0) {
                output.write("tags=" + t);
            }

            output.close();
        } catch (Exception e) {
            System.out.println("Failed to save comic \n" + e);
            e.printStackTrace();
            // A new comic stays new, so that a later Save adds it to the list
            if (isNew) {
                comic = null;
            }
            message("Failed to save comic", true);
            return;
        }

        // Only a new comic is appended to the list data; an edited comic was changed in place, so
        // only update runs for it.
        if (isNew) {
            list.getData().add(comic);
            list.refresh();
        }

        // Clear the data cache - might have changed
        lastHTML = null;
        lastURL = null;

        list.update();
        dispose();
    }

    /**
     * Fills only the empty fields, in this order: start (by web search when blank), next, title,
     * image and text, then it appends the links found. Each stage tries candidate expressions in
     * order through findExpression and, on a hit, stores the candidate expression itself, not the
     * text it matched.
     */
    private void search(String name) {
        if (name.length() == 0) {
            return;
        }

        String h = null;

        // Store for the links found across the whole search
        Map<String, String> foundURL = new HashMap<String, String>();

        if (start.getText().length() == 0) {
            System.out.println("Searching for " + name);

            // Find the first page of the comic by web-search
            Vector<String> uv = altaVista("\"" + name + "\" comic");
            if (uv == null || uv.size() == 0) {
                System.out.println("No results");
                return;
            } else {
                String u = null;
                // Every result is printed, but only the first is used.
                for (String i : uv) {
                    System.out.println(" " + i);
                    if (u == null) {
                        u = i;
                    }
                }
                try {
                    if (!u.startsWith("http://") && !u.startsWith("https://")) {
                        u = "http://" + u;
                    }
                    URL url = new URL(u);
                    h = getPage(url);
                    foundURL = findURLs(h, foundURL);
                    // The search result URL is always stored under the Homepage key, replacing any
                    // earlier value.
                    foundURL.put("Homepage", u);

                    // First link - expect to find this on the homepage
                    Vector<String> startPatterns = new Vector<String>();
                    // Digit patterns
                    startPatterns.add("href[^>\"']*[\"'](" + url.getHost() + "[^<\"'\\s]*=0*0[^\\d])");
                    startPatterns.add("href[^>\"']*[\"'](" + url.getHost() + "[^<\"'\\s]*=0*1[^\\d])");
                    // Old style link
                    startPatterns.add("<a [^>]*href\\s*=\\s*[\"']([^\"']*)[\"'][^>]*>\\s*(<(/[^a]|[^/])[^>]*>[^<]*?)*[^<]*first[^<]*</a");
                    startPatterns.add("<a [^>]*href\\s*=\\s*[\"']([^\"']*)[\"'][^>]*>\\s*(<(/[^a]|[^/])[^>]*>[^<]*?)*[^<]*begin[^<]*</a");
                    startPatterns.add("<a [^>]*href\\s*=\\s*[\"']([^\"']*)[\"'][^>]*>\\s*(<(/[^a]|[^/])[^>]*>[^<]*?)*[^<]*start[^<]*</a");
                    // Newer style
                    startPatterns.add("<a [^>]*href\\s*=\\s*[\"']([^\"']*)[\"'][^>]*>\\s*(<(/[^a]|[^/])[^>]*>[^<]*?)*[^<]*<img[^>]*?first[^>]*>[^<]*</a");
                    startPatterns.add("<a [^>]*href\\s*=\\s*[\"']([^\"']*)[\"'][^>]*>\\s*(<(/[^a]|[^/])[^>]*>[^<]*?)*[^<]*<img[^>]*?begin[^>]*>[^<]*</a");
                    startPatterns.add("<a [^>]*href\\s*=\\s*[\"']([^\"']*)[\"'][^>]*>\\s*(<(/[^a]|[^/])[^>]*>[^<]*?)*[^<]*<img[^>]*?start[^>]*>[^<]*</a");

                    System.out.println("Searching for comic start");
                    // findExpression returns the captured href; the index it writes is not needed
                    // here.
                    String st = findExpression(h, startPatterns, new int[1]);
                    if (st == null) {
                        // Not directly available -- try another strategy
                        System.out.println("Can't find first page - Looking for archives...");
                        start.setText("");

                        Vector<String> archive = new Vector<String>();
                        // Old style link
                        archive.add("<a [^>]*href\\s*=\\s*[\"']([^\"']*)[\"'][^>]*>\\s*(<(/[^a]|[^/])[^>]*>[^<]*?)*[^<]*archive[^<]*</a");
                        // Newer style
                        archive.add("<a [^>]*href\\s*=\\s*[\"']([^\"']*)[\"'][^>]*>\\s*(<(/[^a]|[^/])[^>]*>[^<]*?)*[^<]*<img[^>]*?archive[^>]*>[^<]*</a");
                        String link = findExpression(h, archive, new int[1]);
                        if (link == null) {
                            System.out.println("No archives found.");
                            return;
                        }

                        // Links typically found on an archive page
                        startPatterns.add("<a href=[\"']([^\"']*)[\"'][^>]*>1<");
                        startPatterns.add("<a href=[\"']([^\"'\\d]*0*0[^\\d]/*)[\"']");
                        startPatterns.add("<a href=[\"']([^\"'\\d]*0*1[^\\d]/*)[\"']");
                        // Fix up the link
                        url = Download.fixURL(url, link);

                        // Get the new page
                        h = getPage(url);

                        System.out.println("Searching for comic start again");
                        st = findExpression(h, startPatterns, new int[1]);
                        foundURL = findURLs(h, foundURL);
                        if (st == null) {
                            System.out.println("Nope. Giving up.");
                            return;
                        }
                        st = Download.fixURL(url, st).toString();

                        start.setText(st);
                        // h held the homepage or archive page, not the start page, so it is
                        // cleared and the next block fetches the start page into it.
                        h = null;
                    } else {
                        st = Download.fixURL(url, st).toString();

                        start.setText(st);
                        h = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Read the first page.
        try {
            // The page is fetched only when none is held; if the URL can't be built, the search
            // stops only when there is also no page to work with.
            String st = start.getText();
            if (!st.startsWith("http://") && !st.startsWith("https://")) {
                st = "http://" + st;
            }
            URL url = new URL(st);

            if (h == null) {
                h = getPage(url);
            }
        } catch (Exception e2) {
            if (h == null) {
                return;
            }
        }

        // Search can be done
        if (next.getText().length() == 0) {
            // Each candidate captures the href of an anchor followed by "next" or "forw" text or
            // an image; the double-quoted forms are tried before the single-quoted ones, and the
            // stricter forms come before the looser ones.
            String n = null;

            int[] st = new int[1];

            // Find the next link
            Vector<String> v = new Vector<String>();
            v.add("<a href\\s*=\\s*\"([^\"]*)\"[^>]*>*[^>]*\"next");
            v.add("<a href\\s*=\\s*\"([^\"]*)\"[^>]*>*[^>]*next");
            v.add("<a href\\s*=\\s*\"([^\"]*)\"[^>]*>*[^>]*>[^<]*\"next");
            v.add("<a href\\s*=\\s*\"([^\"]*)\"[^>]*>*[^>]*>[^<]*next");
            v.add("<a href\\s*=\\s*\"([^\"]*)\"[^>]*>\\s*<img[^>]*next");
            v.add("<a href\\s*=\\s*\"([^\"]*)\"[^>]*>*[^>]*forw");
            v.add("<a href\\s*=\\s*\"([^\"]*)\"[^>]*>*[^>]*>[^<]*forw");

            // Single quotes
            v.add("<a href\\s*=\\s*'([^']*)'[^>]*>*[^>]*\"next");
            v.add("<a href\\s*=\\s*'([^']*)'[^>]*>*[^>]*next");
            v.add("<a href\\s*=\\s*'([^']*)'[^>]*>*[^>]*>[^<]*\"next");
            v.add("<a href\\s*=\\s*'([^']*)'[^>]*>*[^>]*>[^<]*next");
            v.add("<a href\\s*=\\s*'([^']*)'[^>]*>\\s*<img[^>]*next");
            v.add("<a href\\s*=\\s*'([^']*)'[^>]*>*[^>]*forw");
            v.add("<a href\\s*=\\s*'([^']*)'[^>]*>*[^>]*>[^<]*forw");
            // st[0] receives the index of the first candidate that matched, and that candidate
            // expression is what goes into the field.
            n = findExpression(h, v, st);
            System.out.println("Match: " + n);
            if (n == null) {
                System.out.println("Could not find next link");
            } else {
                next.setText(v.elementAt(st[0]));
            }
        }

        // Title isn't essential
        if (title.getText().length() == 0) {
            int[] st = new int[1];

            Vector<String> v = new Vector<String>();
            // Matches date-style paths; since getPage puts the URL at the top of the page text,
            // the start URL itself can match. For /d/20050314.html the groups are 2005, 03 and 14,
            // so $3-$2-$1 renders 14-03-2005.
            v.add("/d/(....)(..)(..)\\.html");
            String n = findExpression(h, v, st);
            if (n != null) {
                switch (st[0]) {
                    case 0:
                        title.setText(v.elementAt(st[0]));
                        titleFormat.setText("$#: $3-$2-$1");
                        break;

                    default:
                        titleFormat.setText("Page $#");
                }
            }
        }

        // Do Image
        if (image.getText().length() == 0) {
            int[] st = new int[1];
            Vector<String> v;

            // Image is more important
            v = new Vector<String>();
            // Ordered by preference: strips folders first, then comics, pages, comic, manga and
            // /images/, each in double- then single-quoted form; bare relative images/ paths come
            // last.
            v.add("img[^>]*src=\"([^\"]*strips/[^\"]*)\"");
            v.add("img[^>]*src='([^']*strips/[^']*)'");
            // Choice of folder
            v.add("img[^>]*src=\"([^\"]*comics/[^\"]*)\"");
            v.add("img[^>]*src='([^']*comics/[^']*)'");
            v.add("img[^>]*src=\"([^\"]*pages/[^\"]*)\"");
            v.add("img[^>]*src='([^']*pages/[^']*)'");
            v.add("img[^>]*src=\"([^\"]*comic/[^\"]*)\"");
            v.add("img[^>]*src='([^']*comic/[^']*)'");
            v.add("img[^>]*src=\"([^\"]*manga/[^\"]*)\"");
            v.add("img[^>]*src='([^']*manga/[^']*)'");
            v.add("img[^>]*src=\"([^\"]*/images/[^\"]*)\"");
            v.add("img[^>]*src='([^']*/images/[^']*)'");

            // Suitable for relative path
            v.add("img[^>]*src=\"(images/[^\"]*)\"");
            v.add("img[^>]*src='(images/[^']*)'");
            String n = findExpression(h, v, st);
            if (n == null) {
                System.out.println("Could not detect image URL");
            } else {
                image.setText(v.elementAt(st[0]));
            }
        }

        // Comic text isn't always needed
        if ((image.getText().length() > 0) && (texts.getText().length() == 0)) {
            int[] st = new int[1];
            Vector<String> v = new Vector<String>();
            // The image expression is followed by the image's title attribute; each image
            // candidate above has one group, so with such an image expression the src is $1 and
            // the title text is $2, which is why the format is $2.
            v.add(image.getText() + "[^>]*title=\"([^\"]*)");
            v.add(image.getText() + "[^>]*title='([^']*)");
            String n = findExpression(h, v, st);
            if (n != null) {
                texts.setText(v.elementAt(st[0]));
                textFormat.setText("$2");
            }
        }

        // Find any other useful links
        Map<String, String> found = findURLs(h, foundURL);
        // Don't duplicate
        String l = links.getText();
        for (Map.Entry<String, String> e : found.entrySet()) {
            int p = l.indexOf(e.getValue());
            if (p < 0) {
                l += e.getKey() + " = " + e.getValue() + "\n";
            }
        }
        links.setText(l);

    }

    private Map<String, String> findURLs(String h, Map<String, String> foundURL) {
        int st[] = new int[1];

        Vector<String> urls = new Vector<String>();

        // Find useful links
        if (!foundURL.containsKey("Vote TopWebComics")) {
            // Topwebcomics id
            urls.add("topwebcomics.com/vote/\\d*/default.aspx");
            String vote = findExpression(h, urls, st);
            if (vote != null) {
                foundURL.put("Vote TopWebComics", "http://" + vote);
            }
            System.out.println("Vote: " + vote);
            urls.clear();
        }

        return foundURL;
    }

    // Find an expression in a string
    private String findExpression(String h, Vector<String> v, int[] st) {
        // Tries each expression in list order and stops at the first found anywhere in h, writing
        // its index to st[0], so with candidates [A, B] and only B present, st[0] is 1. It returns
        // group 1 when the expression has groups, otherwise the whole match. It returns null when
        // nothing matches or any step throws, for example on a null page, and st[0] is then left
        // unchanged.
        try {
            int i = 0;
            for (String regex : v) {
                Pattern p = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
                Matcher m = p.matcher(h);
                if (m.find()) {
                    st[0] = i;
                    if (m.groupCount() == 0) {
                        return m.group();
                    } else {
                        return m.group(1);
                    }
                }
                i++;
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // Search using AltaVista
    private Vector<String> altaVista(String name) {
        try {
            // Encode spaces for the query
            name = name.trim().replaceAll(" ", "+");
            URL url = new URL("http://www.altavista.com/web/results?q=" + name);
            String h = getPage(url);

            if (h.length() > 0) {
                Vector<String> uv = new Vector<String>();
                Pattern p;
                Matcher m;
                try {
                    // Each result's display URL is captured from a span with a fixed class in the
                    // results markup, and results are collected in page order.
                    p = Pattern.compile("<span class=ngrn>([^<]*)</span>", Pattern.MULTILINE | Pattern.DOTALL);
                    m = p.matcher(h);
                    while (m.find()) {
                        if (m.groupCount() > 0) {
                            uv.add(m.group(1));
                        }
                    }
                    return uv;
                } catch (Exception e) {
                    System.out.println(e);
                    return uv;
                }
            } else {
                System.out.println("No data");
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        // Null means the fetch failed or the page was empty; a page without matching spans gives
        // an empty vector, and the caller treats both as no results.
        return null;
    }

    // Get the web page
    private String getPage(URL url) {
        // Use preloaded version
        if (url.toString().equals(lastURL)) {
            // A cache hit needs the exact same URL text; after a failure lastURL is null, so
            // nothing matches it.
            return lastHTML;
        }

        try {
            System.out.println("Opening URL: " + url.toString());
            URLConnection c = url.openConnection();
            // Sends a browser-like User-Agent header with the request.
            c.setRequestProperty("User-Agent", "Mozilla 5.0");

            BufferedReader reader = new BufferedReader(new InputStreamReader(c.getInputStream()));
            String line;
            // The page text starts with the URL and a newline, so expressions can match the URL as
            // well as the page. readLine strips line ends, so each line gets a newline back, and
            // the reader decodes with the platform's default charset.
            String h = url.toString() + "\n";
            while ((line = reader.readLine()) != null) {
                h += line + "\n";
                System.out.print(".");
            }
            System.out.println("");
            reader.close();

            // The cache is updated only after the whole page has been read.
            lastURL = url.toString();
            lastHTML = h;
            return h;
        } catch (FileNotFoundException e) {
            System.out.println("Page not found: " + url);
        } catch (Exception p2) {
            System.out.println("Error reading page: " + url);
            System.out.println(p2);
        }

        // A failed fetch clears the cache and returns "", which callers treat as no page.
        lastHTML = null;
        lastURL = null;

        return "";
    }
}
