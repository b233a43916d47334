package com.t4l.frames;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.t4l.action.AddAction;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualTextBox;

import java.awt.Color;
import java.awt.event.ActionEvent;

import org.junit.jupiter.api.Test;

/**
 * A fade transition and a text fade-in, applied from the window's effect panels, each
 * put a group of made frames beside the current frame as one undo step.
 */
public class FRWindowEffectsTest extends WindowTestBase {

	VisualCanvas a, b;
	VisualTextBox t;

	/** Chooses the effect's first kind and n frames, and applies it as the window's command does. */
	void apply(final javax.swing.Action command, final EffectPanel p, final int n) throws Exception {
		edt(new Step() {
			public void run() {
				// This opens the effect panel by sending the command through the window's
				// listener, as a menu or toolbar would.
				w.actionListener.actionPerformed(new ActionEvent(command, ActionEvent.ACTION_PERFORMED, null));
				p.type.setSelectedIndex(0);
				p.count.setValue(Integer.valueOf(n));
				p.apply.doClick();
			}
		});
	}

	@Test
	void transitionAndTextEffect() throws Exception {
		edt(new Step() {
			public void run() throws Exception {
				w.addFrame(null);
				w.addFrame(null);
				a = w.getCanvases()[0];
				b = w.getCanvases()[1];
				b.setFill(Color.black);
				t = new VisualTextBox("Hello", false);
				w.actionManager.perform(new AddAction(w.docEditor, a, new Object[] { t }, false, 0));
				w.docEditor.getSelectionModel().setSelection(new Object[] { a });
			}
		});
		// three frames fading white into black, between the two, in a group marked as a transition
		apply(w.actions.transition, w.transitionPanel, 3);
		// Three made frames go between a and b, so b moves from index 1 to 4.
		assertSame(b, w.getCanvases()[4]);
		// The new group is the second top-level child, right after a.
		VisualCanvasGroup g = (VisualCanvasGroup) frames().getChildAt(1);
		assertEquals(3, g.getRealChildCount());
		assertEquals("true", String.valueOf(g.getValue(Frames.TRANSITION_PROPERTY)));
		assertEquals(w.transitionPanel.type.getItemAt(0), g.getName());
		assertEquals("Frame 5", ((VisualCanvas) g.getChildAt(2)).getName());
		// The middle of three frames from white to black is halfway, so its low (blue) byte is
		// about 128 of 255, give or take 2.
		int mid = ((VisualImage) ((VisualCanvas) g.getChildAt(1)).getChildAt(0)).getBufferedImage().getRGB(300, 200);
		assertEquals(128, mid & 255, 2);
		w.actionManager.undo();
		assertEquals(2, w.getCanvases().length);

		// the text box fades in over two copies of its frame, put before it
		edt(new Step() {
			public void run() {
				w.docEditor.getSelectionModel().setSelection(new Object[] { t });
			}
		});
		apply(w.actions.textEffect, w.textEffectPanel, 2);
		// The two copies go before a, so a moves from index 0 to 2.
		assertSame(a, w.getCanvases()[2]);
		g = (VisualCanvasGroup) frames().getChildAt(0);
		assertEquals("Frame 4", ((VisualCanvas) g.getChildAt(1)).getName());
		// A text fade is not marked as a transition.
		assertEquals(null, g.getValue(Frames.TRANSITION_PROPERTY));
		// With 2 copies, the alphas climb in thirds: 1/3, then 2/3, and the original stays at 1.
		float[] alpha = { 1 / 3f, 2 / 3f };
		for (int i = 0; i < 2; i++)
			assertEquals(alpha[i], ((VisualMember) ((VisualCanvas) g.getChildAt(i)).getChildAt(0)).getAlpha(), 1e-6);
		assertEquals(1, t.getAlpha(), 1e-6);
		w.actionManager.undo();
		assertEquals(2, w.getCanvases().length);
	}
}
