/*
 * Fixed-size button (28 by 24) that opens a popup menu of its text entries at its top-left corner
 * when clicked, unless no entries exist. It listens both to its own clicks and to every menu item,
 * then re-sends each event with itself as source to all other listeners. Outside listeners thus
 * hear menu picks through the button, by command.
 */
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

class MenuButton extends JButton implements ActionListener
{
	JPopupMenu popup;
	boolean empty;

	MenuButton(String icon)
	{
		super();
		popup = new JPopupMenu();
		empty = true;
		addActionListener(this);

		if (icon != null)
			setIcon(new ImageIcon(Main.getInstance().getClass().getResource("/" + icon)));

		setMinimumSize(new Dimension(28, 24));
		setMaximumSize(new Dimension(28, 24));
		setPreferredSize(new Dimension(28, 24));
		setAlignmentX(0.5f);
	}

	MenuButton(String icon, String[] entries)
	{
		this(icon);
		for (String entry : entries)
			add(entry);
	}

	public void add(String str, String c)
	{
		JMenuItem mi = new JMenuItem(str);
		mi.addActionListener(this);
		mi.setActionCommand(c);
		popup.add(mi);
		empty = false;
	}

	public void add(String str)
	{
		add(str, str);
	}

	public void add(String[] strings)
	{
		for (String str : strings)
			add(str);
	}

	public void removeAll()
	{
		popup.removeAll();
		empty = true;
	}

	public void actionPerformed(ActionEvent evt)
	{
		if (evt.getSource() == this)
		{
			// The visibility check stops a repeated click from re-showing an open menu.
			if (!empty && !popup.isVisible())
				popup.show(this, 0, 0);
		}
		
		ActionListener[] listeners = getActionListeners();
		if (listeners.length > 1)
		{
			// The action command is kept, so a menu pick arrives as its item's command.
			ActionEvent pass = new ActionEvent(this, evt.getID(), evt.getActionCommand());
			for (ActionListener listener : listeners)
				if (listener != this)
					listener.actionPerformed(pass);
		}
	}
}
