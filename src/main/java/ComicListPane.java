/*
 * Swing side panel with a Comics tab listing comics, a Filters tab of sort radio buttons and
 * filter checkboxes, and a search field below. ComicData keeps every comic plus a filtered, sorted
 * subset that serves as the JList model; each filter, sort or search change rebuilds that subset
 * through update(). ListRenderer draws each row with a watched star, a background colour for the
 * status and an unread count. The panel handles the events: a double-click or Enter opens a comic
 * through Main, a popup trigger opens PopUp, and the buttons reach ComicData through
 * actionPerformed. The Filters tab relies on fixed component positions: a label at 0, the two
 * radio buttons at 1–2, a strut, a label, the Watched/Unread/Updated boxes at 5–7, a strut at 8,
 * and tag checkboxes from 9 on.
 */
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.AbstractListModel;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

class ComicListPane extends JPanel implements ComicList, MouseListener, ActionListener, KeyListener
{

/**
 * getSize and getElementAt read subset, so every JList index refers to the filtered list, not to
 * comics.
 */
class ComicData extends AbstractListModel {
	Vector<Comic> comics = new Vector<Comic>();
	Vector<Comic> subset = new Vector<Comic>();
	/**
	 * 0 sorts by name, 1 by unread count; any other value leaves the subset in load order.
	 */
	int sortMode = 0;
	// bit 1: watched, bit 2: unread, bit 4: updated
	int filter = 0;
	/**
	 * Checked tag filters; a comic must carry every one of them to be shown.
	 */
	Map<String, Boolean> tags = new HashMap<String, Boolean>();
	Pattern pattern = null;
	
	Comparator<Comic> sortName = new Comparator<Comic>() {
		public int compare(Comic a, Comic b) {
			return cmp(a, b);
		}
		// This overload does not override Object.equals; Collections.sort only uses compare.
		public boolean equals(Comic a, Comic b) {
			return cmp(a, b) == 0;
		}

		int cmp(Comic a, Comic b) {
			return a.getName().compareTo(b.getName());
		}
	};

	Comparator<Comic> sortUnread = new Comparator<Comic>() {
		public int compare(Comic a, Comic b) {
			return cmp(a, b);
		}
		public boolean equals(Comic a, Comic b) {
			return cmp(a, b) == 0;
		}

		int cmp(Comic a, Comic b) {
			// Orders by unread pages, most first: a with 10 pages read 2 gives 8, b with 5 read 4
			// gives 1, and the result 1-8 = -7 puts a first.
			return (b.getSize()-b.getRead())-(a.getSize()-a.getRead());
		}
	};

	public Vector<Comic> getData() {
		return comics;
	}
	public void addComic(Comic comic) {
		comics.add(comic);
	}

	public int getSize() {
		return subset.size();
	}

	public Object getElementAt(int i) {
		return subset.elementAt(i);
	}
	
	public void filterName(String pattern) {
		// The text is a case-insensitive regex; a malformed one throws here, before update, so the
		// previous pattern stays.
		this.pattern = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
		update();
	}

	public void changeFilter(String text, boolean value) {
		if(text.equals("Watched"))
			filter = value ? filter | 1 : filter & 6; 
		else if(text.equals("Unread"))
			filter = value ? filter | 2 : filter & 5; 
		else if(text.equals("Updated"))
			filter = value ? filter | 4 : filter & 3; 
		else {
			if(value)
				tags.put(text, true);
			else
				tags.remove(text);
		}
		update();
	}

	public void sort(int mode) {
		sortMode = mode;
		update();
	}

	public void changed() {
		// Repaints without refiltering, for when comic state changes but membership should not.
		fireContentsChanged(this, 0, getSize());
	}

	public void update() {
		subset.clear();
		for(int i = 0; i < comics.size(); i++) {
			Comic comic = comics.elementAt(i);

			boolean store = true;
			
			if(pattern != null) {
				try {
					// find() matches anywhere in the name, so a plain word acts as a substring
					// search.
					if(pattern.matcher(comic.getName()).find() == false)
						store = false;
				} catch(Exception ex) { store = false;}
			}

			if((filter & 1) > 0)
				store &= comic.isWatched();

			if((filter & 2) > 0)
				store &= (comic.getRead() < comic.getSize()-1);

			if((filter & 4) > 0)
				store &= (comic.status == Status.UPDATING || comic.status == Status.UPDATED);

			Iterator<Map.Entry<String, Boolean>> it = tags.entrySet().iterator();
			while(it.hasNext()) {
				Map.Entry<String, Boolean> item = it.next();
				if(comic.hasTag(item.getKey()) == false)
					store = false;
			}

			if(store)
				subset.add(comic);
		}

		if(sortMode == 0)
			Collections.sort(subset, sortName);
		else if(sortMode == 1)
			Collections.sort(subset, sortUnread);
		fireContentsChanged(this, 0, getSize());
	}
}

class ListRenderer extends JPanel implements ListCellRenderer {
	final ImageIcon star = new ImageIcon(Main.getInstance().getClass().getResource("/star.gif"));
	final ImageIcon none = new ImageIcon(Main.getInstance().getClass().getResource("/none.gif"));
	
	JLabel name;
	JLabel info;
	ListRenderer() {
		super();
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		name = new JLabel();
		name.setOpaque(true);
		add(name);
		info = new JLabel();
		info.setOpaque(true);
		info.setHorizontalAlignment(SwingConstants.RIGHT);
		
		add(Box.createHorizontalGlue());
		add(info);
	}

	/**
	 * One panel is reused for every row, so each call must set every label property or the
	 * previous row's values would show. Example: 10 pages with read 6 shows " 3 "; zero or fewer
	 * shows nothing.
	 */
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		Comic comic = (Comic)value;
		int unread = (comic.getSize()-comic.getRead())-1;

		ImageIcon icon = comic.isWatched() ? star : none; 
		String str = (unread > 0) ? " "+unread+" " : "";

		Color background = Color.white;
		Color foreground = Color.black;
		
		switch(comic.status) {
		case NORMAL:
			background = Color.white;
			break;
		case EMPTY:
			background = Color.white;
			foreground = Color.lightGray;
			break;
		case WAITING:
			background = new Color(0xFFFF60);
			break;
		case UPDATING:
			background = Color.yellow;
			break;
		case UPDATED:
			background = Color.orange;
			break;
		case ERROR:
			background = Color.red;
			break;
		}
			
		// Selection changes only the text colour; the background keeps the status colour.
		if(isSelected)
			foreground = Color.blue;

		name.setIcon(icon);
		name.setText(comic.getName());
		name.setFont(list.getFont());
		name.setForeground(foreground);
		name.setBackground(background);

		info.setText(str);
		info.setFont(list.getFont());
		info.setForeground(foreground);
		info.setBackground(background);
	
		setBackground(background);
		return this;
	}
}


	JTabbedPane tabs = null;
	JScrollPane comics = new JScrollPane();
	JScrollPane filters = new JScrollPane();
	JPanel filterList = new JPanel();
	
	JList comicList = null;
	ComicData data = new ComicData();
	JTextField searchBox = new JTextField();

	boolean autoUpdate = true;

	Map<String, Boolean> filterMap = new HashMap<String, Boolean>();

	/**
	 * The empty flag marks that the field shows the " -search-" placeholder, so that placeholder
	 * edits never reach the filter.
	 */
	class SearchListener implements DocumentListener, FocusListener
	{
		ComicData data = null;
		boolean empty = true;
		SearchListener(ComicData data) {
			this.data = data;
		}

		public void insertUpdate(DocumentEvent e) {
		 	change(e.getDocument());
		}

		public void removeUpdate(DocumentEvent e) {
			change(e.getDocument());
		}
      	
		public void changedUpdate(DocumentEvent e) {
		}

		void change(Document doc) {
			// Setting text while empty is true (the placeholder, or clearing it on focus) is
			// ignored here.
			if(empty)
				return;
        	     	try {
				String text = doc.getText(0, doc.getLength());
				data.filterName(text);
			}
			catch(Exception e) {};
		}


		public void focusGained(FocusEvent e) {
			JTextField field = (JTextField)e.getSource();
			if(empty)
				field.setText("");
			empty = false;
		}
		/**
		 * empty is set before the placeholder is inserted, so the insertion is not taken as a
		 * search; the last filter, an empty pattern matching everything, stays.
		 */
		public void focusLost(FocusEvent e) {
			JTextField field = (JTextField)e.getSource();
			if(field.getText().length() == 0) {
				empty = true;
				field.setText(" -search-");			
			}			
		}
	}
	
	ComicListPane() {
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		
		tabs = new JTabbedPane();
		tabs.add("Comics", comics);
		tabs.add("Filters", filters);

		comicList = new JList(data) {
			// Builds an HTML tooltip from the name, plus description, tags and error message when
			// present.
			public String getToolTipText(MouseEvent e) {
				int index = locationToIndex(e.getPoint());
				if(index < 0)
					return null;
				Comic comic = (Comic)getModel().getElementAt(index);
				String tip = "<html>"+comic.getName();
				String tags = comic.getTags();
				if(comic.getDescription().length() > 0)
					tip += "<br>"+comic.getDescription();
				if(tags.length() > 0)
					tip += "<br>"+tags;
				if(comic.status == Status.ERROR)
					tip += "<br>Error: "+comic.getError();

				return tip;
			}
		};
		comicList.setCellRenderer(new ListRenderer());
		comics.getViewport().setView(comicList);
		comicList.addMouseListener(this);
		comicList.addKeyListener(this);

		filterList.setLayout(new BoxLayout(filterList, BoxLayout.Y_AXIS));

		
		filters.getViewport().setView(filterList);
		filterList.add(new JLabel("--- Sorting ---"));
		JRadioButton nameSort = new JRadioButton("Name", true);
		JRadioButton unreadSort = new JRadioButton("Unread");

		ButtonGroup group = new ButtonGroup();
		group.add(nameSort);
		group.add(unreadSort);

		
		filterList.add(nameSort);
		filterList.add(unreadSort);
		// actionPerformed only checks the "sN"/"sU" prefixes; getSort returns these full strings.
		nameSort.setActionCommand("sName");
		nameSort.addActionListener(this);
		unreadSort.setActionCommand("sUnread");
		unreadSort.addActionListener(this);
		
		filterList.add(Box.createVerticalStrut(16));
		filterList.add(new JLabel("--- Filters ---"));
		addFilter("Watched");
		addFilter("Unread");	
		addFilter("Updated");
		
		filterList.add(Box.createVerticalStrut(8));

		add(tabs);

		SearchListener listen = new SearchListener(data);
		searchBox.setMaximumSize(new Dimension(2000, 32));
		searchBox.getDocument().addDocumentListener(listen);
		searchBox.addFocusListener(listen);
		// Set after the listener is attached while empty is still true, so the placeholder does
		// not filter.
		searchBox.setText(" -search-");
		
		add(searchBox);
	}
	
	public void updateAll() {
		// Queues only the comics currently visible after filtering, while stopAll walks the full
		// list.
		for(int i = 0; i < data.getSize(); i++) {
			Comic comic = (Comic)data.getElementAt(i);
			Updater.addComic(comic);		
		}
	}

	public void stopAll() {
		Vector<Comic> list = data.getData();

		Iterator<Comic> it = list.iterator();
		while(it.hasNext()) {
			Comic comic = it.next();
			Updater.stop(comic);
		}		
	}

	public void addFilter(String text) {
		// Names already added are ignored; filterMap only records which names exist.
		if(filterMap.containsKey(text) == false) {
			JCheckBox filter = new JCheckBox(text);
			filter.setActionCommand(text);
			filter.addActionListener(this);
			
			// tag filters start after the fixed components, kept in alphabetical order
			int index = 0;
			// Inserts before the first tag box whose label sorts after the new one, ignoring case,
			// e.g. with "Action" at 9 and "Drama" at 10, "Comedy" goes to 10. A found index is
			// always at least 9, so 0 means append.
			for(int i = 9; i < filterList.getComponentCount(); i++) {
				if(text.compareToIgnoreCase(((JCheckBox)filterList.getComponent(i)).getText()) < 0) {
					index = i;
					break;
				}
			}
			if(index > 0)
				filterList.add(filter, index);
			else
				filterList.add(filter);
			filterMap.put(text, false);
		}	
	}

	public void applyFilters() {
		data.update();	
	}

	
	public String getSort() {
		for(int i = 1; i <= 2; i++) {
			// Positions 1 and 2 are the two sort radio buttons.
			JRadioButton button = (JRadioButton)filterList.getComponent(i);
			if(button.isSelected()) {
				return button.getActionCommand();
			}
		}
		return "sName";
	}

	public String getFilters() {
		String text = "";
		// Writes one "filter=<label>" line per checked box, fixed filters and tags alike, in panel
		// order.
		for(int i = 0; i < filterList.getComponentCount(); i++) {
			if(filterList.getComponent(i) instanceof JCheckBox) {
				JCheckBox checkBox = (JCheckBox)filterList.getComponent(i);
				if(checkBox.isSelected()) {
					text += "filter="+checkBox.getText()+"\n";
				}
			}
		}
		return text;	
	}

	public void setFilter(String tag, boolean set) {
		for(int i = 1; i < filterList.getComponentCount(); i++) {
			if(filterList.getComponent(i) instanceof AbstractButton) {
				AbstractButton button = (AbstractButton)filterList.getComponent(i);
				if(button.getActionCommand().equals(tag)) {
					// Setting the opposite state and then clicking ends in the requested state and
					// fires actionPerformed, so ComicData updates through the same path as a user
					// click.
					button.setSelected(!set);
					button.doClick();
				}
			}
		}
	}

	public void mouseClicked(MouseEvent e) {	
		if(e.getClickCount() == 2) {
			int index = comicList.locationToIndex(e.getPoint());
			if(index >= 0)
				Main.getInstance().setComic((Comic)data.getElementAt(index));
		}
	}

	public void mouseReleased(MouseEvent e) {
		// Platforms differ on whether press or release reports the popup trigger, so both handlers
		// check it.
		if(e.isPopupTrigger()) {
			int index = comicList.locationToIndex(e.getPoint());
			if(index < 0)
				return;
			comicList.setSelectedIndex(index);
			PopUp.popup(e, (Comic)data.getElementAt(index), this);
		}
	}

	public void mousePressed(MouseEvent e) {
		if(e.isPopupTrigger()) {
			int index = comicList.locationToIndex(e.getPoint());
			if(index < 0)
				return;
			comicList.setSelectedIndex(index);
			PopUp.popup(e, (Comic)data.getElementAt(index), this);
		}
	}

	public void mouseEntered(MouseEvent e) {}
	public void mouseExited(MouseEvent e) {}

	public void actionPerformed(ActionEvent e) {
		String action = e.getActionCommand();
		if(action.startsWith("sN"))
			data.sort(0);
		else if(action.startsWith("sU"))
			data.sort(1);
		else {
			// Every action not starting with "sN" or "sU" comes from a checkbox, which this cast
			// relies on.
			boolean selected = ((JCheckBox)e.getSource()).isSelected();
			data.changeFilter(action, selected);
		}
	}

	public void keyPressed(KeyEvent e) {
		switch(e.getKeyCode()) {
		case KeyEvent.VK_ENTER:
			if(comicList.getSelectedValue() != null)
				Main.getInstance().setComic((Comic)comicList.getSelectedValue());
			break;
		}
	}

	public void keyReleased(KeyEvent e) {}
	public void keyTyped(KeyEvent e) {}

	public int loadComics() {
		// Resolved against the working directory; listFiles returns null when the folder is
		// missing, which gives zero comics.
		File comicDir = new File("./comics");
		File[] items = comicDir.listFiles();
		
		if(items != null) {
			for(File item : items) {
				if(item.isDirectory()) {
					Comic comic = ComicLoader.loadComic(item);
					if(comic != null) {
						data.addComic(comic);
						for(String tag : comic.getTagSet()) {
							// Each tag of a loaded comic becomes a filter checkbox; addFilter
							// skips names already present.
							addFilter(tag);
						}
					}
				}
			}
		}
		data.update();
		System.out.println(""+data.getData().size()+" comics loaded");
		// Returns 1 whatever the number of comics loaded.
		return 1;
	}

	public void addComic(Comic comic) {
		// Neither refilters nor adds tag filters, so the comic stays hidden until update() runs.
		data.addComic(comic);
	}
	
	public Vector<Comic> getData() {
		return data.getData();
	}

	public ComicData getList() {
		return data;
	}

	public void refresh() {
		data.changed();
	}
	public void update() {
		data.update();
	}
}
