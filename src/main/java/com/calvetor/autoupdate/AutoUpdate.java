package com.calvetor.autoupdate;

import com.calvetor.ui.UIErrorHandler;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
*	This class represents a "hook" to perform auto updates on an application.
*	A class instance suitable for downloading update files is created and
*	run.
*
*	@see AutoUpdateDownloader
*
**/
public class AutoUpdate
	{
	// Names of the folders, under the install directory of the application,
	// that hold the downloaded update files and the backup of the files they
	// replace.
	public static String LOCAL_UPDATE_DIR = "application_update";
	/**
	 * ApplicationUpdateUtility builds its update and backup paths from these under user.dir. Both
	 * programs must agree on the names and run from the same working directory.
	 */
	public static String LOCAL_BACKUP_DIR = "application_backup";

	// The name of the application we're auto updating.
	private String applicationName;
	
	// The application frame.
	private JFrame applicationFrame;
	
	/**
	*	Constructor that establishes default fields for the class.  Also runs
	*	the downloading utility, and if successfull, launches the application's
	*	file install/uninstall tool.
	*
	*	@param applicationFrame		The main app. frame.
	*
	*	@param applicationName		The name of the application to update.
	*
	*	@param applicationVersion   The version of the application to update.
	*
	*	@param updateVersionURL		The URL of the serialized version file that identifies a
	*								list of available updates.
	*
	*	@param ftpAddress			The IP address of the ftp server that contains updates.
	*
	*	@param login				The user name to use to log on.
	*
	*	@param password				The password.
	*
	*	@param ftpPath				The path to the starting point of the updates.
	*
	*	@param handler				The error hander to use to display error messages.
	**/
	public AutoUpdate(JFrame applicationFrame, String applicationName, String applicationVersion, String updateVersionURL, String ftpAddress,
						String login, String password, String ftpPath, UIErrorHandler handler)
		{
		// Fist, run the download manager.
		AutoUpdateDownloader update = new AutoUpdateDownloader(applicationFrame, applicationName, applicationVersion, updateVersionURL,
																ftpAddress, login, password, ftpPath, handler);
															
		// Set the applicationName for this class.
		this.applicationName = applicationName;
		this.applicationFrame = applicationFrame;
		
		// Run the update, if it completed succesfully, invoke the file tool.
		update.run();
		
		// The restart dialog appears only when the downloader reports an update and no error.
		if(update.updated() && !update.error())
			new SaveDialog(this);
		}
		
	/**
	*	This method is responsible for launching the file install tool
	*	when the application update has been successfully downloaded.
	*
	**/
	private void launchFileTool()
		{
		// This method launches the file install tool -- ApplicationUpdateUtility.
		// Launches java from the running JRE rather than relying on the PATH.
		String javaHome = System.getProperty("java.home");
		
		// Fully qualify the path to Java.
		String javaBinary = new StringBuffer().append(javaHome).append(File.separator).append("bin").append(File.separator).append("java").toString();
		
		// The JAR file to launch and arguments. "update" makes the utility install at once and exit.
		// Each argument is passed whole, so spaces in the Java path or the application name don't
		// split it.
		// Gives a command like java.home/bin/java -jar AutoUpdate.jar update Editor. The jar is
		// resolved against the working directory.
		String javaCommand[] = { javaBinary, "-jar", "AutoUpdate.jar", "update", applicationName };
		
		Runtime runtime = Runtime.getRuntime();
		
		// exec does not wait, so the utility keeps running after this process exits. The exit
		// below happens even if the launch failed.
		try
			{
			// Launch the file tool.
			runtime.exec(javaCommand);
			}
		catch (IOException e)
			{
			System.out.println(new StringBuffer().append("Error: ").append(e).toString());
			}
		
		// Kill off our current application.
		System.exit(0);
		}	

	/**
	*	Fills a hashtable with the JAR file names found under a directory,
	*	each mapped to its version.
	*
	*	@param versions		The hashtable to insert versions of specific files
	*						with.
	*
	*	@param dir			The directory to begin the walk of the file system.
	*	
	*	@param	appName		The name of the application to build the jar listing for.
	*
	**/
	public static void getJarVersions(Hashtable versions, File dir, String appName)
		{
		// Construct the 'base' name of keys to enter into the version table.
		String baseKey = new StringBuffer().append(appName).append(".jar.version.").toString();
		
		// Walk the initial directory, get all files, for each jar file, place it in the
		// hashtable.
		File files[] = dir.listFiles();
		
		for(int i = 0; i < files.length; i++)
			{
			// If it is a directory, recurse.
			if(files[i].isDirectory())
				{
				getJarVersions(versions, files[i], appName);
				}
			else							// See if file is ".jar", if so, put it in the table.
				{
				String fileName = files[i].getName();
				
				// If it's a jar file, get its version.
				if(fileName.endsWith(".jar"))
					{
					JarFileVersion localJar = new JarFileVersion(files[i]);
					// The key is appName + ".jar.version." + the file name, for example
					// "Editor.jar.version.core.jar". Same-named jars in different subdirectories
					// overwrite each other, because the path is not part of the key.
					versions.put(new StringBuffer().append(baseKey).append(fileName).toString(), localJar.getVersion());
					}
				}
			}
		}
		
	/**
	*	After an update has occured, this dialog will be displayed to let
	*	the user know that a re-start is required.
	*
	**/
	static class SaveDialog extends JDialog implements ActionListener
		{
		final AutoUpdate autoUpdate;
		
		public SaveDialog(AutoUpdate update)
			{
			// Non-modal, so the constructor returns once the dialog is shown, and the application
			// keeps running until Continue is pressed.
			super(update.applicationFrame, false);		
			autoUpdate = update;

			Font defaultFont = getFont();
			defaultFont = defaultFont.deriveFont(Font.BOLD);

			JLabel label = new JLabel(new StringBuffer().append(update.applicationName).append(" must close in order to complete the installation.").toString());
			JLabel label2 = new JLabel("Please save any changes you have made and then click \"Continue\".");

			label.setFont(defaultFont);
			label2.setFont(defaultFont);
		
			JPanel labelPanel = new JPanel(new GridLayout(2, 1));
			labelPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		
			labelPanel.add(label);
			labelPanel.add(label2);
		
			JButton button = new JButton("Continue");
		
			// Adds this as a listener.
			button.addActionListener(this);

		
			JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
			buttonPanel.add(button);
		
			Container contentPane = getContentPane();
		
			contentPane.add(labelPanel, BorderLayout.NORTH);
			contentPane.add(buttonPanel, BorderLayout.SOUTH);

			// Put up the new dialog centered on the screen.
			pack();
		
			Dimension size = getSize();
      		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
      		// Same 28-pixel bottom allowance as the utility's frame.
      		screenSize.height -= 28;
          
          	setLocation((screenSize.width - size.width) / 2, (screenSize.height - size.height) / 2);
		
			setVisible(true);
			}
		
		/**
		*	Tells the autoUpdate to fire off the ApplicationUpdateUtility and
		*	exit this applicaiton to gracefully unfold the autoUpdate.
		*
		**/
		public void actionPerformed(ActionEvent event)
			{
			dispose();
			// launchFileTool exits the JVM, so nothing after this call runs.
			autoUpdate.launchFileTool();
			}
		}
	}
