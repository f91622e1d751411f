/*
 * Opens a small centred test window, then hands a fixed application name, version, update URL, FTP
 * host, login, password and remote path to AutoUpdate, with errors logged by a UIErrorHandler
 * writing to errorFile.txt in the working directory.
 */
package com.calvetor.autoupdate;

import com.calvetor.ui.UIErrorHandler;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.File;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

public class Driver extends JFrame
{
	
	public Driver()
	{
		initSwing();
		
		// Test information
		String version = "1.1.5";
		String localInstall = System.getProperty("user.dir");
		String ftpPath = "/public_html/updates/loopwriter";
		String updateVersionURL = "http://www.updates.example/updates/loopwriter";
		String ftpAddress = "ftp.updates.example";
		String login = "USERNAME";
		String password = "PASSWORD";
		
		String errorFile = new StringBuffer(localInstall).append(File.separator).append("errorFile.txt").toString();
		UIErrorHandler errorHandler = new UIErrorHandler(errorFile, "Test App");
		
		// The frame is already visible when it is passed to AutoUpdate.
		new AutoUpdate( this,
		                "Test App",
						version,
						updateVersionURL,
						ftpAddress,
						login,
						password,
						ftpPath,
						errorHandler );
	}
	
	public void initLayout( Container contentPane )
	{
		contentPane.add( new JLabel("What's up dude?"), BorderLayout.NORTH );
	}
	
	private void initSwing()
	{
		setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		Container contentPane = getContentPane();
		initLayout(contentPane);
		
		pack();
		// Size is forced to 400 by 200 after pack; the screen height is cut by 28 before centring,
		// so on a 1280 by 1024 screen the window sits at 440, 398.
		setSize( 400, 200 );
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		screenSize.height = screenSize.height - 28;
		Dimension size = getSize();
		setLocation( ((screenSize.width - size.width) / 2), ((screenSize.height - size.height) / 2) );
		setVisible(true);
	}
	
	public static void main(String[] args)
	{
		try
		{
			// Falls back to the default look and feel if the system one cannot be set.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		}
		catch( Exception e ){}
		
		new Driver();
	}
}
