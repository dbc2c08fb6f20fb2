/*
 * A Swing panel that shows one page of a comic at a time. It holds a scroll area of the page's
 * images laid out in rows, a navigation bar and a thin progress bar. The bar has a link menu,
 * first/previous/page-chooser/next/last buttons and a zoom menu. update(page) is the central step:
 * it sets the comic's read index, fills images with one loading icon per image address, rebuilds
 * the view through publish, and hands the page to the ImageLoader thread. The loader reports back
 * through addImage and progress. Dragging the mouse scrolls the view, and the left and right arrow
 * keys turn pages. PageModel holds the same Comic and feeds the page combo box.
 */
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

class ComicPanel extends javax.swing.JPanel implements java.awt.event.ActionListener, java.awt.event.MouseMotionListener,
        java.awt.event.MouseListener, java.awt.event.KeyListener {

    javax.swing.JScrollPane base = new javax.swing.JScrollPane();
    javax.swing.JPanel content = new javax.swing.JPanel();
    javax.swing.JPanel navigation = new javax.swing.JPanel();
    /**
     * Range 0 to 100, so progress() takes a percentage.
     */
    javax.swing.JProgressBar progressBar = new javax.swing.JProgressBar(0,100);
    javax.swing.JComboBox pages = new javax.swing.JComboBox();
    MenuButton URLList;
    ImageLoader loader;
    Comic comic = null;
    /**
     * Set from the zoom menu in actionPerformed; a changed value reloads the current page through
     * update(-1).
     */
    public double zoom = 1.0;
    /**
     * Point of the last mouse press or drag event; mouseDragged measures movement from it and then
     * moves it forward.
     */
    java.awt.Point clicked;
    /**
     * One icon per image address of the current page, in order. addImage replaces the entry at its
     * pos.
     */
    java.util.Vector<javax.swing.ImageIcon> images;
    /**
     * Read from the classpath root; this icon fills each image slot until its real image arrives.
     */
    public final javax.swing.ImageIcon loading = new javax.swing.ImageIcon(Main.getInstance().getClass().getResource("/loading.gif"));
    public final javax.swing.ImageIcon error = new javax.swing.ImageIcon(Main.getInstance().getClass().getResource("/error.gif"));

    ComicPanel() {
        setBackground(java.awt.Color.WHITE);
        setLayout(new javax.swing.BoxLayout(this, javax.swing.BoxLayout.Y_AXIS));
        content.setLayout(new javax.swing.BoxLayout(content, javax.swing.BoxLayout.Y_AXIS));
        // Mouse and key listeners sit on the scroll pane for drag scrolling and arrow-key paging.
        // It is focusable so mousePressed can give it focus.
        base.addMouseMotionListener(this);
        base.addMouseListener(this);
        base.addKeyListener(this);
        base.getVerticalScrollBar().setUnitIncrement(16);
        base.getHorizontalScrollBar().setUnitIncrement(16);
        base.setFocusable(true);
        add(base);
        add(navigation);

        navigation.setMaximumSize(new Dimension(2000, 960));
        navigation.setLayout(new javax.swing.BoxLayout(navigation, javax.swing.BoxLayout.X_AXIS));

        navigation.add(Box.createHorizontalStrut(8));

        URLList = new MenuButton("up.png");
        URLList.addActionListener(this);
        URLList.addKeyListener(this);
        navigation.add(URLList);

        navigation.add(Box.createHorizontalGlue());
        navigation.add(new DButton(null, "first.png", "first", this, this));
        navigation.add(new DButton(null, "prev.png", "previous", this, this));
        navigation.add(pages);
        navigation.add(new DButton(null, "next.png", "next", this, this));
        navigation.add(new DButton(null, "last.png", "last", this, this));
        navigation.add(Box.createHorizontalGlue());

        String[] options = new String[]{"0.5", "0.75", "1.0", "1.25", "1.5", "1.75", "2.0", "2.5", "3.0"};
        MenuButton zoomBox = new MenuButton("zoom.png", options);
        zoomBox.addActionListener(this);
        zoomBox.addKeyListener(this);
        navigation.add(zoomBox);

        pages.setMinimumSize(new Dimension(240, 24));
        pages.setPreferredSize(new Dimension(240, 24));
        pages.setMaximumSize(new Dimension(240, 24));
        pages.setMaximumRowCount(30);
        pages.setModel(new PageModel());
        pages.setRenderer(new PageListRenderer());
        pages.addActionListener(this);
        pages.addKeyListener(this);
        
        progressBar.setPreferredSize(new Dimension(32, 6));
        progressBar.setMaximumSize(new Dimension(2000, 6));
        add(progressBar);

        // Created before the loader starts, because the loader is given this panel and its
        // callbacks write into images.
        images = new java.util.Vector();
        loader = new ImageLoader(this);
        loader.start();
    }

    /**
     * Rebuilds the link menu with one entry per link; each entry's command is the link index as
     * text, which actionPerformed parses back. update(-1) keeps the stored read index, raising a
     * negative one to 0.
     */
    public void setComic(Comic comic) {
        System.out.println("Active Comic: " + comic.getName() + " : " + comic.getRead());
        this.comic = comic;

        URLList.removeAll();
        for (int j = 0; j < this.comic.URLCount(); j++) {
            URLList.add(this.comic.getURLName(j), String.valueOf(j));
        }

        update(-1);
        ((PageModel) pages.getModel()).setComic(this.comic);
    }

    /**
     * Only redraws the page list when the given comic is the one shown, for example after its
     * pages change.
     */
    public void refresh(Comic comic) {
        if (comic != null && this.comic == comic) {
            ((PageModel) pages.getModel()).changed();
        }
    }


    public void stop() {
        loader.end();

    }

    /**
     * A page of 0 or more selects that page and returns early if it is already shown. A negative
     * page reloads the current page, as after a comic or zoom change. With a read index of 4,
     * update(4) does nothing, while update(-1) rebuilds page 4.
     */
    public void update(int page) {
        if (page >= 0) {
            if (page == comic.getRead()) {
                return;
            }
            comic.setRead(page);
        } else if (comic.getRead() < 0) {
            comic.setRead(0);
        }

        ((PageModel) pages.getModel()).setPage(comic.getRead());
        Comic.Page p = null;

        // Guards getPage on a comic with no pages; in that case images and the view are left as
        // they were.
        if (comic.getSize() > 0) {
            p = comic.getPage(comic.getRead());
        }
        
        if (p != null) {
            images.clear();
            for (int i = 0; i < p.imageUrl.size(); i++) {
                images.add(loading);
            }
            publish();
            // Each newly shown page starts scrolled to the top-left.
            base.getViewport().setViewPosition(new Point(0, 0));
        }

        // Pending loads are cleared before the current page is queued, so images for pages already
        // left are not fetched first.
        loader.clear();
        loader.load(comic, comic.getRead(), 3, 0);
        Main.refresh(null);
    }

    /**
     * pos indexes a placeholder made by update(). The image is set on the event thread, where
     * update() runs, and only while its comic and page are still the ones shown.
     */
    public void addImage(final Comic comic, final int page, final int pos, final ImageIcon image) {
        javax.swing.SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (comic == ComicPanel.this.comic && page == comic.getRead()) {
                    images.set(pos,image);
                    publish();
                }
            }
        });
    }

    /**
     * JProgressBar's model clamps values outside 0 to 100 to the nearest end.
     */
    public synchronized void progress(int percent) {
        progressBar.setValue(percent);
    }

    /**
     * Rebuilds the view from images between two vertical glues. A new row starts when the row
     * already holds an icon and the next one would pass the scroll pane's width. With a width of
     * 800 and icons 500, 400 and 300 wide, the rows are [500] and [400, 300]. An icon wider than
     * the view still gets a row of its own.
     */
    void publish() {
        content.removeAll();

        content.add(Box.createVerticalGlue());
        Comic.Page p = comic.getPage(comic.getRead());

        JPanel row = new JPanel();
        row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
        content.add(row);

        int width=0;
        int viewWidth = base.getWidth();

        for (ImageIcon icon: images) {
            JLabel label = new JLabel(icon);
            int size = label.getIcon().getIconWidth();
            
            if ( width > 0 && width + size > viewWidth ) {
                row = new JPanel();
                row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
                content.add(row);

                width=size;
            } else {
                width+=size;
            }

            row.add(label);
        }

        // The tooltip shows the page text, or nothing when the page has none.
        if (p.text != null) {
            base.setToolTipText(p.text);
        } else {
            base.setToolTipText("");
        }
        content.add(Box.createVerticalGlue());
        base.getViewport().setView(content);
        base.validate();
    }

    public void next() {
        if (comic == null) {
            return;
        }
        if (comic.getRead() < comic.getSize() - 1) {
            update(comic.getRead() + 1);
        }

    }

    public void previous() {
        if (comic == null) {
            return;
        }
        if (comic.getRead() > 0) {
            update(comic.getRead() - 1);
        }

    }

    /**
     * On a comic with no pages this calls update(-1), which reloads the current page.
     */
    public void last() {
        if (comic == null) {
            return;
        }
        update(comic.getSize() - 1);
    }

    /**
     * Clamps to 0 through size-1. With 20 pages, goTo(50) shows page 19. With no pages the second
     * clamp gives -1, which update treats as a reload.
     */
    public void goTo(int page) {
        if (comic == null) {
            return;
        }
        if (page < 0) {
            page = 0;
        }

        if (page >= comic.getSize()) {
            page = comic.getSize() - 1;
        }

        update(page);
    }

    /**
     * URLList is also a MenuButton, so it must be tested before the general MenuButton branch,
     * which treats any other MenuButton as the zoom menu. The remaining sources are the DButtons,
     * dispatched by the commands given in the constructor.
     */
    public void actionPerformed(java.awt.event.ActionEvent e) {
        if (e.getSource() == pages) {
            // The selected index comes from PageModel.setSelectedItem, which the combo box calls
            // when the user picks a page.
            update(((PageModel) pages.getModel()).getPage());
            base.requestFocus();
        } else if (e.getSource() == URLList) {
            if (e.getActionCommand().length() > 0) {
                int url = Integer.parseInt(e.getActionCommand());

                String page = comic.getURL(url);
                // The link is resolved against the comic's start address before opening, so
                // relative links work.
                Main.openURL(Download.fixURL(comic.getStart(), page).toString());
            }
        } else if (e.getSource() instanceof MenuButton) {
            String cmd = e.getActionCommand();
            double lastZoom = zoom;

            if (cmd.length() > 0) {
                zoom = Double.parseDouble(cmd);
            }

            // Reloads only when a comic is shown and the factor actually changed.
            if (comic != null && lastZoom != zoom) {
                update(-1);
            }
        } else {
            String code = e.getActionCommand();
            if (code.equals("previous")) {
                previous();
            } else if (code.equals("next")) {
                next();
            } else if (code.equals("first")) {
                goTo(0);
            } else if (code.equals("last")) {
                last();
            } else {
                System.out.println("Action: " + code);
            }
        }

    }

    public void mouseMoved(MouseEvent e) {


    }

    /**
     * Moves the view opposite to the drag by the distance since the last event. Dragging 30 pixels
     * left gives xDiff 30, so the view moves 30 pixels right. The position is clamped to stay
     * inside the content; when the content is smaller than the viewport, the upper limit goes
     * negative and the lower clamp sets 0.
     */
    public void mouseDragged(MouseEvent e) {
        base.validate();

        int xDiff = clicked.x - e.getX();
        int yDiff = clicked.y - e.getY();

        Point current = base.getViewport().getViewPosition();
        Dimension visible = base.getViewport().getExtentSize();
        Dimension max = base.getViewport().getViewSize();

        current.x += xDiff;
        current.y += yDiff;

        if (current.x > max.width - visible.width) {
            current.x = max.width - visible.width;
        }
        if (current.x < 0) {
            current.x = 0;
        }
        if (current.y > max.height - visible.height) {
            current.y = max.height - visible.height;
        }
        if (current.y < 0) {
            current.y = 0;
        }

        base.getViewport().setViewPosition(current);
        // Moving the reference point makes each event apply only its own movement.
        clicked = e.getPoint();
    }

    /**
     * The source is the scroll pane, the only component with this mouse listener. Focusing it lets
     * the arrow keys reach keyPressed.
     */
    public void mousePressed(MouseEvent arg0) {
        clicked = arg0.getPoint();

        JComponent component = (JComponent) arg0.getSource();
        component.requestFocusInWindow();
    }

    public void mouseReleased(MouseEvent arg0) {
    }

    public void mouseEntered(MouseEvent arg0) {
    }

    public void mouseExited(MouseEvent arg0) {
    }

    public void mouseClicked(MouseEvent arg0) {
    }

    /**
     * Combo-box model over the comic's pages. page is the selected index, and selection is found
     * by object identity.
     */
    class PageModel extends javax.swing.AbstractListModel implements javax.swing.ComboBoxModel {

        Comic comic = null;
        int page;

        public void setPage(int page) {
            // A negative read index from a new comic is shown as the first page.
            if (page < 0) {
                page = 0;
            }
            this.page = page;
            fireContentsChanged(this, 0, getSize());
        }

        public int getPage() {
            return page;
        }

        public void changed() {
            fireContentsChanged(this, 0, getSize());
        }

        /**
         * The comic must not be null, because its read index is read at once.
         */
        public void setComic(Comic comic) {
            this.comic = comic;
            setPage(this.comic.getRead());
        }

        // Return the size
        public int getSize() {
            if (comic == null) {
                return 0;
            } else {
                return comic.getSize();
            }

        }

        /**
         * Return an element. 
         * @param index the index of the element. 
         * @return the <code>Object</code> at that index. 
         */
        public Object getElementAt(int index) {
            if (comic == null) {
                return null;
            } else {
                return comic.getPage(index);
            }
        }

        /**
         *  Get the selection
         */
        public Object getSelectedItem() {
            // Returns null when there is no comic or the comic has no pages.
            if (comic == null) {
                return null;
            }
            if (page >= 0 && page <= comic.getSize() && comic.getSize() != 0) {
                return comic.getPage(page);
            } else {
                return null;
            }
        }

        /**
         *  Set the selection
         */
        public void setSelectedItem(Object o) {
            // An item that is not one of the comic's pages leaves page unchanged. No change event
            // is fired here.
            for (int p = 0; p < getSize(); p++) {
                if (getElementAt(p) == o) {
                    page = p;
                    break;
                }
            }
        }
    }

    /**
     * A single label is reconfigured and returned for every cell.
     */
    class PageListRenderer extends javax.swing.JLabel implements ListCellRenderer {

        public PageListRenderer() {
        }

        /**
         * This is the only method defined by ListCellRenderer.  We just
         * reconfigure the Jlabel each time we're called.
         */
        public Component getListCellRendererComponent(
                JList list,
                Object value, // value to display
                int index, // cell index
                boolean isSelected, // is the cell selected
                boolean cellHasFocus) // the list and the cell have the focus
        {
            if (value == null) {
                return this;
            }

            Comic.Page page = (Comic.Page) value;
            // The "<html>" prefix makes Swing render the title as HTML.
            setText("<html>" + page.title);
            if (isSelected) {
                setBackground(list.getSelectionBackground());
                setForeground(list.getSelectionForeground());
            } else {
                setBackground(list.getBackground());
                setForeground(list.getForeground());
            }

            // Light gray marks a page with no image addresses. Blue marks a page with a non-empty
            // imageFile list and red an empty one. A null imageFile keeps the list colors.
            if (page.imageUrl.size() == 0) {
                setForeground(Color.lightGray);
            } else if (page.imageFile != null) {
                if (page.imageFile.size() > 0) {
                    setForeground(Color.blue);
                } else {
                    setForeground(Color.red);
                }
            }

            setEnabled(list.isEnabled());
            setFont(list.getFont());
            setOpaque(true);
            return this;
        }
    }

    public void keyPressed(KeyEvent k) {
        switch (k.getKeyCode()) {
            case KeyEvent.VK_RIGHT:
                next();
                // Consuming the key stops the scroll pane's own arrow-key scrolling from running
                // too.
                k.consume();
                break;
            case KeyEvent.VK_LEFT:
                previous();
                k.consume();
                break;
        }
    }

    public void keyReleased(KeyEvent arg0) {
    }

    public void keyTyped(KeyEvent arg0) {
    }
}
