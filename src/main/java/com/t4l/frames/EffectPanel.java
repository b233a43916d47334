/*
 * Builds a group of generated frames from the current frame and inserts it beside that frame in
 * one step through window.insert. apply reads the effect type and frame count, checks that there
 * is a next frame (transition) or a text box on the current frame (text effect), and otherwise
 * shows an error dialog and adds nothing. Generated frames step through the fraction t = i/(n+1).
 */
package com.t4l.frames;

import com.t4l.swing.MessageDialog;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Makes a group of generated frames. A transition blends the current frame into the next one
 * (fade or wipe) and is marked as a transition group; a text effect fades the selected text box
 * in (frames before the current one) or out (frames after it).
 */
final class EffectPanel extends JPanel {
	final FRWindow window;
	final boolean transition;
	final JComboBox type;
	/**
	 * Number of frames to generate: 1 to 60, 5 by default.
	 */
	final JSpinner count = new JSpinner(new SpinnerNumberModel(5, 1, 60, 1));
	final JButton apply = new JButton(FRWindow.strings.get("EffectApply"));

	EffectPanel(FRWindow w, boolean transition) {
		window = w;
		this.transition = transition;
		String p = transition ? "Transition" : "TextEffect";
		setBorder(BorderFactory.createTitledBorder(FRWindow.strings.get(p + "Title")));
		type = new JComboBox(new String[] { FRWindow.strings.get(p + "0"), FRWindow.strings.get(p + "1") });
		add(type);
		add(new JLabel(FRWindow.strings.get("EffectFrames")));
		add(count);
		add(apply);
		apply.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				apply();
			}
		});
	}

	/** Brings the panel into view, ready to apply to the current selection. */
	void activate() {
		scrollRectToVisible(new Rectangle(getSize()));
		apply.requestFocus();
	}

	void apply() {
		VisualCanvas a = window.getCanvas();
		if (a == null) return;
		int n = ((Integer) count.getValue()).intValue();
		// second is the combo's second entry: wipe for transitions, fade-out for text; before
		// becomes true only for the text fade-in.
		boolean second = type.getSelectedIndex() == 1, before = false;
		VisualCanvasGroup g = new VisualCanvasGroup(false);
		if (transition) {
			VisualCanvas b = a.getNextCanvas();
			if (b == null) {
				MessageDialog.showErrorDialog(window, FRWindow.strings.get("TransitionNoNextFrame"));
				return;
			}
			// Both frames are rendered at the current frame's size, so a next frame of another
			// size is stretched to fit.
			int w = a.getWidth(), h = a.getHeight();
			BufferedImage ia = FRWindow.render(a, w, h), ib = FRWindow.render(b, w, h);
			for (int i = 1; i <= n; i++) {
				// With n = 5, t runs from 1/6 to 5/6, so no generated frame equals either end
				// frame.
				float t = i / (n + 1f);
				BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
				Graphics2D gr = img.createGraphics();
				gr.drawImage(ia, 0, 0, null);
				if (second)
					gr.clipRect(0, 0, Math.round(w * t), h);
				else
					gr.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, t));
				gr.drawImage(ib, 0, 0, null);
				gr.dispose();
				// newFrame(i - 1) counts the frames already made in this batch, since none has
				// been inserted yet.
				VisualCanvas c = window.newFrame(i - 1);
				c.add(new VisualImage(img), false);
				g.add(c);
			}
			g.setValue(Frames.TRANSITION_PROPERTY, Boolean.TRUE, true);
		} else {
			Object o = window.getSelectionModel().getLeadingSelection();
			// The lead selection must be a text box or scroll pane on the current frame.
			if (!(o instanceof VisualTextBox || o instanceof VisualScrollPane) || ((VisualMember) o).getCanvas() != a) {
				MessageDialog.showErrorDialog(window, FRWindow.strings.get("TextEffectNoTextBox"));
				return;
			}
			VisualMember m = (VisualMember) o;
			// A text box inside a scroll pane is faded through its scroll pane, whose index k is
			// then looked up in the current frame.
			if (m.getParent() instanceof VisualScrollPane) m = (VisualMember) m.getParent();
			int k = a.getIndex(m);
			// Fade-in frames go before the current frame, so the text appears just as that frame
			// is reached; fade-out frames follow it.
			before = !second;
			for (int i = 1; i <= n; i++) {
				float t = i / (n + 1f);
				// Each clone scales the original alpha of the member at index k by t when fading
				// in, or by 1 - t when fading out.
				VisualCanvas c = (VisualCanvas) a.clone();
				c.setName(window.frameName(i - 1));
				((VisualMember) c.getChildAt(k)).setAlpha(m.getAlpha() * (second ? 1 - t : t));
				g.add(c);
			}
		}
		g.setName(type.getSelectedItem().toString());
		window.insert(a, before, new Object[] { g });
	}
}
