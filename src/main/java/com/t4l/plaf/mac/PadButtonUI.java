/*
 * Paints a button as an antialiased rounded rectangle with a vertical gradient and an outline,
 * then lets the basic UI draw the text and icon on top.
 */
package com.t4l.plaf.mac;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonModel;
import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicButtonUI;

/**
 * A compact button drawn as a small rounded pad with a light gradient, darker while pressed.
 */
public class PadButtonUI extends BasicButtonUI{

	public PadButtonUI(){
	}

	protected void installDefaults(AbstractButton b){
		super.installDefaults(b);
		b.setOpaque(false);
		b.setBorder(BorderFactory.createEmptyBorder(3,10,3,10));
	}

	public void paint(Graphics g,JComponent c){
		ButtonModel m = ((AbstractButton)c).getModel();
		// Dark only while pressed with the pointer still inside (armed), so dragging off shows it
		// raised.
		boolean down = m.isArmed() && m.isPressed();
		Graphics2D g2 = (Graphics2D)g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
		// Subtracting one keeps the outline inside the bounds; the arc is capped at 12, so a
		// 10-pixel-high button gets arc 9.
		int w = c.getWidth()-1,h = c.getHeight()-1,arc = Math.min(h,12);
		g2.setPaint(new GradientPaint(0,0,down ? new Color(0xb8b8b8) : Color.white,0,h,down ? new Color(0x9c9c9c) : new Color(0xdcdcdc)));
		g2.fillRoundRect(0,0,w,h,arc,arc);
		g2.setColor(m.isEnabled() ? new Color(0x7a7a7a) : new Color(0xb0b0b0));
		g2.drawRoundRect(0,0,w,h,arc,arc);
		g2.dispose();
		super.paint(g,c);
	}
}
