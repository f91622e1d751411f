package com.calvetor.autoupdate;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JToolBar;
import javax.swing.UIManager;

/**
*	This utility program does the work of installing and uninstalling
*	client-side application updates for our auto-update package.  It may
*	be launched in two possible modes: full or update.  In full mode, the
*	user gets the pleasure of seeing a frame with buttons to install or
*	uninstall the update as well as to quit.  In update mode, the default
*	operation of installing the update is preformed when the frame is created,
* 	at which time the program terminates.
*
**/
public class ApplicationUpdateUtility extends JFrame implements ActionListener
	{
	// The two modes the application may be launched in.
	private static int FULL = 1;
	/**
	 * Compared with == against mode. Any mode string other than "full" selects UPDATE, including a
	 * misspelt one.
	 */
	private static int UPDATE = 2;
	
	// The installation directory of the application.
	private String installDir;
	
	// The fully qualified directory path that contains a copy of the application's
	// update files.
	private String updateDir;

	// The fully qualified directory path that contains a copy of the application's
	// backup files.	
	private String backupDir;
	
	// The mode of operation (see FULL and UPDATE above).
	private int mode;
	
	// The name of our application.
	private String appName;
	
	// The error file to see.  If an error occurs, it will be written to this file.
	private File errorFile;
	
	// The label used to update the user to the current status.
	private JLabel statusLabel;
	
	/**
	*	Constructor that establishes default fields for this utility.
	*
	*	@param modeString	User specified preference for operation mode.
	*
	*	@param appName		The name of this application.
	*
	**/
	public ApplicationUpdateUtility(String modeString, String appName)
		{
		// Set the application name.
		this.appName = appName;
		
		// Determines the mode of the utility based on a passed modeString.
		if(modeString.equals("full"))
			mode = FULL;
		else
			mode = UPDATE;

		// Get the current installation directory of the program.
		installDir = System.getProperty("user.dir");
		
		// Gets the fully qualified update dir.
		updateDir = new StringBuffer().append(installDir).append(File.separator).append(AutoUpdate.LOCAL_UPDATE_DIR).toString();
		
		// Gets the fully qualified backup dir.		
		backupDir =  new StringBuffer().append(installDir).append(File.separator).append(AutoUpdate.LOCAL_BACKUP_DIR).toString();
		
		// Get the fully qualified error log file.
		String errorFilePath =  new StringBuffer().append(installDir).append(File.separator).append("installErrors.txt").toString();
		// The log sits in the working directory at launch, so every run appends to the same
		// installErrors.txt.
		errorFile = new File(errorFilePath);
		
		// Finally, initialize the framework and interface.
		initSwing();
		}
		
	/**
	*	Uses either the full or update layout depending on the mode the
	*	application is to run in.
	*
	*	@param contentPane		The container to layout on.
	*
	**/
	private void initLayout(Container contentPane)
		{
		// Always use the full layout unless the update mode is present.
		if(mode == FULL)
			{
			JButton installButton = new JButton("Install Update");
			JButton unInstallButton   = new JButton("Uninstall Update");
			JButton quitButton  = new JButton("Quit");
		
			installButton.addActionListener(this);
			unInstallButton.addActionListener(this);
			quitButton.addActionListener(this);
		
			JToolBar toolbar = new JToolBar();
			toolbar.setFloatable(false);
		
			toolbar.add(installButton);
			toolbar.addSeparator();
			toolbar.add(unInstallButton);	
			toolbar.addSeparator();
			toolbar.add(quitButton);
		
			contentPane.add(toolbar, BorderLayout.NORTH);
			}
		else		// In update mode, make sure the backup dir exists, clear it out 
					// and perform the update install immediately.
			{
			// updateStatus has an empty body, so these status calls show nothing to the user.
			updateStatus("Backing up files");
	
			// Make sure the backup dir exists first.
			File backup = new File(backupDir);
			
			// mkdir creates only the last folder, so the install directory must already exist.
			if(!backup.exists())
				backup.mkdir();

			// Clears the previous backup so that only the files this update replaces are left to
			// restore. The return value, which is true when a delete failed, is not looked at
			// here.
			deleteFiles(new File(backupDir));
	
			// Now, perform the backup operation.
			boolean success = backupFiles(new AutoUpdateDirStack());
		
			// Install the update.
			updateStatus("Installing update");
			
			// The install runs only if every backup copy succeeded, so a failed backup leaves the
			// installed files untouched.
			if(success)
				installFiles(new AutoUpdateDirStack());
	
			// Exit the program.
			updateStatus("Update installation complete");		
	
			// This runs inside the constructor, before initSwing packs or shows the frame, so
			// update mode never shows the window. The success dialog from installFiles is modal,
			// so the exit waits until the user dismisses it.
			System.exit(0);
			}
		}
		
	/**
	*	Actions to perform for the buttons on the interface in full mode.
	*
	*	@param event	The event fired by the application to respond to.
	*
	**/
	public void actionPerformed(ActionEvent event)
		{
		String command = event.getActionCommand();
		
		// No action command is set on the buttons, so the commands are the button labels. Renaming
		// a button needs the matching string here changed too.
		if(command.equals("Quit"))
			System.exit(0);
		else if(command.equals("Install Update"))
			installFiles(new AutoUpdateDirStack());
		else if(command.equals("Uninstall Update"))
			uninstallFiles(new AutoUpdateDirStack());
		}
		
	/**
	*	Hook for showing a status message; currently does nothing.
	*
	*	@param status		Status to set to.
	*
	**/
	private void updateStatus(String status)
		{
		}

	/**
	*	This method walks through all files and directories contained in
	*	the beginning update directory and its sub-directories and copies
	*	files to/from the update directory according the path defined by
	*	the stack.
	*
	*	@param stack		A stack containing a series of directories that 
	*						represent the directory path to work with.  The 
	*						stack defines the "trunk" of the directory path,
	*						to which additional directories are added to or 
	*						removed from from recursive calls.
	**/
	private boolean backupFiles(AutoUpdateDirStack stack)
		{
		// stack.getPath() starts and ends with the separator. For a stack holding [lib] it gives
		// "/lib/", so it joins straight onto the base dirs.
		String updatePath = new StringBuffer().append(updateDir).append(stack.getPath()).toString();
		String backupPath = new StringBuffer().append(backupDir).append(stack.getPath()).toString();
		String installPath = new StringBuffer().append(installDir).append(stack.getPath()).toString();
		
		File update = new File(updatePath);
		File backup = new File(backupPath);
		File install = new File(installPath);
		
		// Nothing to do if the install files or the update don't exist; installFiles reports a
		// missing update dir.
		if(!install.exists() || !update.exists())
			return true;
		
		// Otherwise, create the backup dir if necessary.
		if(!backup.exists())
			{
			boolean success = backup.mkdir();
			
			// Report an error if the backup dir couldn't be created.
			if(!success)
				{
				processError(errorFile, "Error, unable to create backup dir.", "backupFiles", true);
				return false;
				}
			}
		
		// The listing comes from the update dir, not the install dir. Only installed files that
		// the update will overwrite get backed up, and files not yet installed are skipped by
		// copyFile.
		File[] files = update.listFiles();
		
		for(int i = 0; i < files.length; i++)
			{
			// Regular files, not directories.
			if(files[i].isFile())
				{
				// Copies from install to backup, the reverse of installFiles.
				boolean success = copyFile(installPath, backupPath, files[i].getName());
				
				if(!success)
					return false;
				}
			else	// It must be a directory.
				{
				// Recurses with the subdirectory pushed. backupDir pops it again, so the stack is
				// unchanged on return.
				boolean success = backupDir(stack, files[i].getName());
				if(!success)
					return false;
				}
			}
		
		// Finally, return true if we've got to this point.
		return true;
		}
	/**
	*	This method walks through all files and directories contained in
	*	the beginning update directory and its sub-directories and copies
	*	files to/from the update directory according the path defined by
	*	the stack.
	*
	*	@param stack		A stack containing a series of directories that 
	*						represent the directory path to work with.  The 
	*						stack defines the "trunk" of the directory path,
	*						to which additional directories are added to or 
	*						removed from from recursive calls.
	**/
	private boolean installFiles(AutoUpdateDirStack stack)
		{
		String updatePath = new StringBuffer().append(updateDir).append(stack.getPath()).toString();
		String installPath = new StringBuffer().append(installDir).append(stack.getPath()).toString();
		
		File update = new File(updatePath);
		File install = new File(installPath);
			
		// Next, detect if the install dir exists.  Since we assume here that
		// the backup operation was successful, we can safely ignore it.
		if(!install.exists())
			{
			// mkdir creates one level only. Parent levels already exist because the recursion
			// creates each level from the top down.
			boolean success = install.mkdir();
			
			// Report an error if the install dir couldn't be created.
			if(!success)
				{
				processError(errorFile, "Error, unable to create install dir.", "installFiles", true);
				return false;
				}
			}
	
	
		// Ensures that the update dir exists.
		if(!update.exists())
			{
			processError(errorFile, "Error illegal update directory", "installFiles", true);
			return false;
			}

		File[] files = update.listFiles();
		
		for(int i = 0; i < files.length; i++)
			{
			// Regular files, not directories.
			if(files[i].isFile())
				{
				// Overwrites the installed file with the copy from the update dir.
				boolean success = copyFile(updatePath, installPath, files[i].getName());
				
				if(!success)
					return false;
				}
			else	// It must be a directory.
				{
				boolean success = installDir(stack, files[i].getName());
				if(!success)
					return false;
				}
			}

		// Return true if we've reached this point.
		JOptionPane.showMessageDialog(this, "Update has been successfully installed.");
		
		return true;
		}
		
	/**
	*	This method walks through all files and directories contained in
	*	the beginning update directory and its sub-directories and copies
	*	files to/from the update directory according the path defined by
	*	the stack.
	*
	*	@param stack		A stack containing a series of directories that 
	*						represent the directory path to work with.  The 
	*						stack defines the "trunk" of the directory path,
	*						to which additional directories are added to or 
	*						removed from from recursive calls.
	**/
	private boolean uninstallFiles(AutoUpdateDirStack stack)
		{
		String backupPath = new StringBuffer().append(backupDir).append(stack.getPath()).toString();
		String installPath = new StringBuffer().append(installDir).append(stack.getPath()).toString();
		
		File backup = new File(backupPath);
		File install = new File(installPath);
		
		// Ensure that the backup dir exists.
		if(!backup.exists())
			{
			processError(errorFile, "Error, no backup files exist.", "unInstallFiles", true);
			return false;
			}

		// Ensures that the install dir exists.
		if(!install.exists())
			{
			processError(errorFile, "Error illegal install directory", "unInstallFiles", true);
			return false;
			}

		// Walks the backup tree, so only files saved by the last backup are restored. Files that
		// the update added and that were not there before stay installed.
		File[] files = backup.listFiles();
		
		for(int i = 0; i < files.length; i++)
			{
			// Regular files, not directories.
			if(files[i].isFile())
				{
				// Restores from backup to install.
				boolean success = copyFile(backupPath, installPath, files[i].getName());
				
				if(!success)
					return false;
				}
			else	// It must be a directory.
				{
				// Walks the backup's sub-directory, with the same push/pop pairing as backupDir.
				stack.push(files[i].getName());
				boolean success = uninstallFiles(stack);
				stack.pop();
				if(!success)
					return false;
				}
			}

		// Return true if we've reached this point.
		JOptionPane.showMessageDialog(this, "Update has been successfully uninstalled.");

		return true;
		}
	
	/**
	*	Performs the actual copy operation of the file, and outputs error
	*	messages if the copy doesn't occur properly.
	*
	*	@param srcPath		The source path of the file to copy.
	*
	*	@param destPath		The destination path of the file to copy.
	*
	*	@param name			The name of the file to copy.
	*
	**/
	private boolean copyFile(String srcPath, String destPath, String name)
		{
		// Only an IOException from the stream copy is reported. A missing source counts as
		// success.
		try
			{
			// Gets the source and destination files.
			File source = new File(srcPath, name);
			
			// If the source doesn't exist, just exit -- don't complain.
			if(!source.exists())
				return true;
				
			// An existing destination is overwritten, since FileOutputStream truncates it.
			File destination = new File(destPath, name);	
			
			// Copy the files
			copyFile(source, destination);
			
			return true;
			}
		catch(IOException error)
			{
			processError(errorFile, new StringBuffer("Error copying file ").append(name).toString(), error, true);
			return false;
			}
		}
	
	/**
	*	Invokes the backupFiles method, adds name to the stack.
	*
	*	@param stack			The AutoUpdateDirStack to append path info to.
	*
	*	@param name				A directory to append to the stack.
	*				
	**/
	private boolean backupDir(AutoUpdateDirStack stack, String name)
		{
		// The push/pop pair leaves the stack at the caller's path after the call, whatever the
		// result.
		stack.push(name);
			
		boolean result = backupFiles(stack);
			
		stack.pop();
		return result;
		}
		
	/**
	*	Invokes the installFils method, adds name to the stack.
	*
	*	@param stack			The AutoUpdateDirStack to append path info to.
	*
	*	@param name				A directory to append to the stack.
	*				
	**/
	private boolean installDir(AutoUpdateDirStack stack, String name)
		{
		// Same push/pop pairing as backupDir, so the caller's path is restored after the
		// recursion.
		stack.push(name);
			
		boolean result = installFiles(stack);
			
		stack.pop();
		return result;
		}	

	/**
	*	Initializes all Swing UI components for the utility application.
	*
	**/
	private void initSwing()
		{
		// Setup the main window for the utility application.
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		// Now, do the main buttons.
		Container contentPane = getContentPane();
		// In update mode initLayout runs the whole install and exits, so the lines after it run
		// only in full mode.
		initLayout(contentPane);
		
		pack();
		// setSize after pack replaces the packed size with a fixed 400x150.
		setSize(400, 150);
		
		// This forces the window to the center of the screen.
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
      	// Leaves 28 pixels off the height, so centring skips a strip at the bottom. For a screen
      	// 1080 high and a frame 150 tall, y = (1052 - 150) / 2 = 451.
      	screenSize.height -= 28;
      	Dimension size = getSize();
      	
	    setLocation((screenSize.width - size.width) / 2, (screenSize.height - size.height) / 2);
	
		setVisible(true);	
		}
		
	/**
	*	Our main method.
	*
	*	@param args		Command line arguments.  arg[0] -- mode to run in,
	*					arg[1] name of the application we're working with.
	*
	**/	
	public static void main(String args[])
		{
		try
			{
			// On failure the default look and feel stays in place. The exception is ignored.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			}
		catch (Exception e) { }
		
		// Launch in full mode by default.
		String mode = "full";
		// With no second argument appName stays empty. It is stored but not used by the install
		// steps.
		String appName = "";
		
		if(args.length > 0)
			mode = args[0];
		
		if(args.length > 1)
			appName = args[1];	
				
		new ApplicationUpdateUtility(mode, appName);
		}

	// UTIL METHODS
	
	/**
	*	This methods deletes all files in a specified directory.  Returns
	*	true if problems occurred.
	*
	*	@param dir		The directory to clear out.
	*
	**/
	public static boolean deleteFiles(File dir)
		{
		// error stays false only if every delete succeeded. The loop keeps going after a failure.
		boolean error = false;
		File[] files = dir.listFiles();
		
		for(int i = 0; i < files.length; i++)
			{
			if(files[i].isFile())
				{
				boolean result = files[i].delete();
				
				if(!result)
					error = true;
				}
			else	// It's a directory.  Recurse; remember to delete the directory.
				{
				// Contents are cleared first because File.delete removes only empty directories.
				boolean result = deleteFiles(files[i]);
				
				if(!result)
					error = true;
					
				// Now try to delete the directory.
				result = files[i].delete();
				
				if(!result)
					error = true;			
				}
			}
			
		// Returns true on failure, the reverse of the other boolean methods in this class.
		return error;
		}

	/**
	*	This method copies the contents of one file to the other.
	*
	*	@param	srcFile		The source file to copy.
	*
	*	@param	destFile	The destination file to write to.
	*
	**/
	public static void copyFile(File srcFile, File destFile) throws IOException
		{
		// File copy buffer size.
		int BUFFER_SIZE = 2048;

		BufferedOutputStream bufferedOutput = null;
	
		BufferedInputStream  bufferedInput = null;
	
		// Input is buffered at 2048 bytes, and the output uses the BufferedOutputStream default
		// size.
		bufferedInput =  new BufferedInputStream(new FileInputStream(srcFile), BUFFER_SIZE);
	
		try
			{
			bufferedOutput =  new  BufferedOutputStream(new FileOutputStream(destFile));
		
			byte data[] =  new byte[BUFFER_SIZE];
	
			int  count;
	
			// read returns -1 at end of file. The last block may be shorter than BUFFER_SIZE, so write
			// uses count.
			while ((count = bufferedInput.read(data, 0, BUFFER_SIZE)) != -1)
				bufferedOutput.write(data, 0,  count);
			}
		finally
			{
			// Closing the output flushes the remaining buffered bytes. The streams are closed even if
			// opening the destination, a read or a write throws.
			bufferedInput.close();  
			if(bufferedOutput != null)
				bufferedOutput.close();
			}
		}
		
	/**
	*	Processes an error by displaying it to the user in a standard 
	*	format and writing the error message to a file.
	*
	*	@param file			The file to write the error to.
	*
	*	@param message		Message string to display if the message dialog appears.
	*
	*	@param error		The exception that was thrown.
	*
	*	@param append		A boolean, true if output better append, they key words
	*						better append, too.
	*
	**/
	public static void processError(File file, String message, Exception error, boolean append)
		{
		// Wrapped in an array to fit logError's signature.
		String[] messages = { message };
		logError(file, messages, error, append);
		
		Box box = new Box(BoxLayout.Y_AXIS);
		
		for(int i = 0; i < messages.length; i++)
			box.add(new JLabel(messages[i]));
			
		box.add(new JLabel(error.toString()));
	
		// A null parent centres the dialog on the screen. It is modal, so the caller goes on only
		// after it is dismissed.
		JOptionPane.showMessageDialog(null, box, "An error has occured", JOptionPane.WARNING_MESSAGE);
		}	
	/**
	*	Processes an error by displaying it to the user in a standard 
	*	format and writing the error message to a file.
	*
	*	@param file			The file to write the error to.
	*
	*	@param message		Message string to display if the message dialog appears.
	*
	*	@param method		The name of the method a failure occurred in.
	*
	*	@param append		A boolean, true if output better append, they key words
	*						better append, too.
	*
	**/
	public static void processError(File file, String message, String method, boolean append)
		{
		String[] messages = { message };
		logError(file, messages, method, append);
		
		Box box = new Box(BoxLayout.Y_AXIS);
		
		for(int i = 0; i < messages.length; i++)
			box.add(new JLabel(messages[i]));
	
		JOptionPane.showMessageDialog(null, box, "An error has occured", JOptionPane.WARNING_MESSAGE);
		}
	
	/**
	*	Logs an error to the file sink.
	*
	*	@param file			The file to write the error to.
	*
	*	@param messages		The text to write to the 'right of' the stack
	*						trace.
	*
	*	@param error		The exception that was thrown.
	*
	*	@param append		If true, data will be appended to the files, otherwise
	*						the original file will be overwritten.
	*
	**/
	public static void logError(File file, String[] messages, Exception error, boolean append)
		{
		// Any failure while writing the log is swallowed, so the error dialog is still shown.
		try
			{
			// append true adds to the end of the file; false truncates it first.
			PrintWriter output = new PrintWriter(new BufferedWriter(new FileWriter(file, append)));
		
			Date date = new Date();
				
			output.print(date.toString());
			output.println("; ");
			
			for(int i = 0; i < messages.length; i++)
				output.println(messages[i]);
		
			// The stack trace follows the message lines, and a blank line ends each entry.
			error.printStackTrace(output);
			output.println();

			output.close();
			}
		catch(Exception e)	{ }				
		}
		
	/**
	*	Logs an error to the file sink.
	*
	*	@param file			The file to write the error to.
	*
	*	@param messages		The text to write to the 'right of' the stack
	*						trace.
	*
	*	@param method		The name of the methods an error occurred in.
	*
	*	@param append		If true, data will be appended to the files, otherwise
	*						the original file will be overwritten.
	*
	**/
	public static void logError(File file, String[] messages, String method, boolean append)
		{
		try
			{
			PrintWriter output = new PrintWriter(new BufferedWriter(new FileWriter(file, append)));
		
			Date date = new Date();
				
			output.print(date.toString());
			output.print("; ");
			// The entry header reads as date, then "; ", then the method name, then "; ".
			output.print(method);
			output.println("; ");
			
			for(int i = 0; i < messages.length; i++)
				output.println(messages[i]);
		
			output.println();

			output.close();
			}
		catch(Exception e)	{ }				
		}
	}
