/*
 * Shows the animation's frames as a scrolling list of named thumbnails and keeps the list and the
 * document's selection in step in both directions. update pushes the document's frames and
 * selection into the list while the adjusting flag is set, and the user's picks flow back to the
 * selection model. A document action listener clears the thumbnails of changed frames so the
 * renderer builds new ones. Names are edited through a text field laid over the cell.
 */
package com.t4l.frames;

import com.t4l.action.Action;
import com.t4l.image.ImageUtilities;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;

import java.awt.Component;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The frames of a window as a list of thumbnails in document order. Choosing thumbnails selects
 * those frames; a frame's name can be edited in place.
 */
final class Storyboard extends JScrollPane {
	final FRWindow window;
	final FrameList list = new FrameList();
	/**
	 * These are the frames last given to the list. setListData runs only when the array's contents
	 * differ, which keeps the list from being rebuilt, and its selection reset, on every update.
	 */
	Object[] shown = new Object[0];
	/**
	 * This is true while update sets the list's selection, so the listener below does not send
	 * that same selection back to the document.
	 */
	boolean adjusting;

	Storyboard(FRWindow w) {
		window = w;
		setViewportView(list);
		list.setCellRenderer(new DefaultListCellRenderer() {
			public Component getListCellRendererComponent(JList l, Object v, int i, boolean sel, boolean focus) {
				VisualCanvas c = (VisualCanvas) v;
				super.getListCellRendererComponent(l, c.getName(), i, sel, focus);
				// A frame without a thumbnail state gets a thumbnail built first; that state is
				// then used as the icon's image.
				if (c.getThumbnailState() == null) ImageUtilities.checkinImage(c.getThumbnail(null, null, true));
				setIcon(new ImageIcon((Image) c.getThumbnailState()));
				setHorizontalAlignment(CENTER);
				setHorizontalTextPosition(CENTER);
				setVerticalTextPosition(BOTTOM);
				return this;
			}
		});
		list.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				if (!adjusting && !e.getValueIsAdjusting())
					window.docEditor.getSelectionModel().setSelection(list.getSelectedValues());
			}
		});
		// a changed frame gets a new thumbnail
		w.getDocumentManager().addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (!(e.getSource() instanceof Action)) return;
				Object[] o = ((Action) e.getSource()).getChangedObjects();
				for (int i = 0; i < o.length; i++)
					if (o[i] instanceof VisualComponent && ((VisualComponent) o[i]).getCanvas() != null)
						((VisualComponent) o[i]).getCanvas().clearThumbnails();
				list.repaint();
			}
		});
	}

	/** Shows frames (if they changed) and marks the selected ones. */
	void update(VisualCanvas[] frames, Object[] selection) {
		adjusting = true;
		if (!Arrays.equals(frames, shown)) list.setListData(shown = frames);
		Vector v = new Vector();
		for (int i = 0; i < selection.length; i++) {
			// Selected objects that are not frames in the list, such as members or groups, get no
			// index and are skipped.
			int k = Arrays.asList(frames).indexOf(selection[i]);
			if (k >= 0) v.add(new Integer(k));
		}
		int[] idx = new int[v.size()];
		for (int i = 0; i < idx.length; i++)
			idx[i] = ((Integer) v.get(i)).intValue();
		list.setSelectedIndices(idx);
		adjusting = false;
	}

	/** The thumbnail list, with in-place renaming. */
	class FrameList extends JList {
		/** Puts a text field over the name of frame i; Return or leaving the field renames the frame. */
		void editCellName(int i) {
			final VisualCanvas c = (VisualCanvas) getModel().getElementAt(i);
			final JTextField f = new JTextField(c.getName());
			Rectangle r = getCellBounds(i, i);
			int h = f.getPreferredSize().height;
			f.setBounds(r.x, r.y + r.height - h, r.width, h);
			final ActionListener commit = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Pressing Return and the focus loss that follows both call commit. The parent
					// check makes only the first call remove the field and rename the frame.
					if (f.getParent() == null) return;
					remove(f);
					repaint();
					window.rename(c, f.getText());
				}
			};
			f.addActionListener(commit);
			f.addFocusListener(new FocusAdapter() {
				public void focusLost(FocusEvent e) {
					commit.actionPerformed(null);
				}
			});
			add(f);
			f.selectAll();
			f.requestFocus();
		}
	}
}
