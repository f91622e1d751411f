package com.calvetor.ui;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;

/**
*	A small dialog that shows one line of text, such as the progress of
*	a task.  It is shown as soon as it is created; a non-modal one lets the
*	task go on while it shows.
*
**/
public class MessageDialog extends JDialog
	{
	// The label that holds the message.
	private JLabel label;
	
	/**
	*	Constructor that builds and shows the dialog.
	*
	*	@param owner		The frame that owns the dialog.
	*
	*	@param title		The dialog's title.
	*
	*	@param message		The message to show.
	*
	*	@param modal		True if the dialog blocks until it is closed.
	**/
	public MessageDialog(JFrame owner, String title, String message, boolean modal)
		{
		super(owner, title, modal);
		
		label = new JLabel(message);
		label.setBorder(BorderFactory.createEmptyBorder(10, 20, 10, 20));
		getContentPane().add(label, BorderLayout.CENTER);
		
		pack();
		setLocationRelativeTo(owner);
		setVisible(true);
		}
		
	/**
	*	Replaces the message shown.
	*
	*	@param message		The new message.
	**/
	public void setLabel(String message)
		{
		label.setText(message);
		pack();
		}
	}
