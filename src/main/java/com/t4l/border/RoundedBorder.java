package com.t4l.border;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.border.Border;

/**
 * Fills the component's area as a rounded rectangle of one colour with a darker outline, so a
 * panel tinted the same colour looks like a card with rounded corners.
 */
public class RoundedBorder implements Border{

	static final int ARC = 14;
	Color color;

	public RoundedBorder(Color color){
		this.color = color;
	}

	public Insets getBorderInsets(Component c){
		// Insets of half the arc keep the content clear of the corners.
		return new Insets(ARC/2,ARC/2,ARC/2,ARC/2);
	}

	public boolean isBorderOpaque(){
		// Not opaque, as the corners outside the arc are left unpainted.
		return false;
	}

	public void paintBorder(Component c,Graphics g,int x,int y,int width,int height){
		// A copy of g, so the hint and colour do not leak into later painting.
		Graphics2D g2 = (Graphics2D)g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setColor(color);
		// width-1 and height-1 keep the outline's right and bottom edges inside the area.
		g2.fillRoundRect(x,y,width-1,height-1,ARC,ARC);
		g2.setColor(color.darker());
		g2.drawRoundRect(x,y,width-1,height-1,ARC,ARC);
		g2.dispose();
	}
}
