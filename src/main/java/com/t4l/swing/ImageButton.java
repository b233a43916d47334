package com.t4l.swing;

import javax.swing.JButton;

/**
 * A button that stands for itself: action listeners compare the button, not its Action
 * (see FRWindowActionListener).
 */
public class ImageButton extends JButton {
}
