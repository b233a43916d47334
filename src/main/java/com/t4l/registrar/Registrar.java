package com.t4l.registrar;

import com.t4l.registrar.resources.Messages;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * The registration of an application: whether it may be used, and the dialog in which the user
 * enters a registration code or goes on evaluating it.
 */
public abstract class Registrar {

	protected Registrar() {
	}

	/** The name codes and stored settings are kept under; called from subclass constructors. */
	public abstract String getApplicationName();

	/** The text of the registration dialog. */
	public abstract String getText();

	/** Registers with code; null on success, otherwise the error to show. */
	public abstract String register(String code, String name, boolean commit);

	/** True while the application may not be used. */
	public abstract boolean isLockedDown();

	/**
	 * Same dialog, with no splash screen to hide.
	 */
	public void showDialog(JFrame host) {
		showDialog(null, host);
	}

	/**
	 * Hides splash and shows the modal registration dialog. It closes once a code is accepted
	 * or the user goes on evaluating; if the application is still locked down then, it quits.
	 */
	public void showDialog(Window splash, JFrame host) {
		if (splash != null)
			splash.setVisible(false);
		// Modal, so setVisible(true) below blocks until the dialog is hidden.
		final JDialog d = new JDialog(host, getApplicationName() + " " + Messages.getString("Registrar.Title"), true);
		JTextArea text = new JTextArea(getText(), 0, 36);
		text.setEditable(false);
		text.setOpaque(false);
		text.setLineWrap(true);
		text.setWrapStyleWord(true);
		final JTextField name = new JTextField(24), code = new JTextField(24);
		JPanel fields = new JPanel(new GridLayout(0, 2, 5, 5));
		fields.add(new JLabel(Messages.getString("Registrar.Name")));
		fields.add(name);
		fields.add(new JLabel(Messages.getString("Registrar.Code")));
		fields.add(code);
		final JButton register = new JButton(Messages.getString("Registrar.Register"));
		// The label is chosen once, when the dialog opens.
		JButton close = new JButton(Messages.getString(isLockedDown() ? "Registrar.Quit" : "Registrar.Continue"));
		ActionListener l = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// An error keeps the dialog open for another try; the code and name are trimmed
				// and committed.
				if (e.getSource() == register) {
					String error = register(code.getText().trim(), name.getText().trim(), true);
					if (error != null) {
						JOptionPane.showMessageDialog(d, error, d.getTitle(), JOptionPane.ERROR_MESSAGE);
						return;
					}
					JOptionPane.showMessageDialog(d, Messages.getString("Registrar.Success"), d.getTitle(), JOptionPane.INFORMATION_MESSAGE);
				}
				// Reached after a successful registration or from the close button; hiding the
				// modal dialog returns from setVisible.
				d.setVisible(false);
			}
		};
		register.addActionListener(l);
		close.addActionListener(l);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));
		buttons.add(close);
		buttons.add(register);
		JPanel content = new JPanel(new BorderLayout(0, 10));
		content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		content.add(text, BorderLayout.NORTH);
		content.add(fields, BorderLayout.CENTER);
		content.add(buttons, BorderLayout.SOUTH);
		d.setContentPane(content);
		// Enter presses Register.
		d.getRootPane().setDefaultButton(register);
		d.pack();
		d.setLocationRelativeTo(host);
		d.setVisible(true);
		d.dispose();
		// Checked again after the dialog, so a successful registration lets the application go on.
		if (isLockedDown())
			System.exit(0);
	}
}
