/*
 * Runs on its own thread to compare a version file served over the web with the running
 * application's version and, if the user agrees, copy an FTP directory tree into a local update
 * directory under the working directory. run drives the flow: updateAvailable decides, connect
 * opens and logs in, then downloadFiles walks the remote tree recursively, keeping an
 * AutoUpdateDirStack of subdirectory names so remote and local paths stay in step. Plain files go
 * to downloadFile, which hands jars to downloadJar for a manifest version check. Failures go
 * through processError, which sets the error flag and closes the shared progress dialog; callers
 * read error() and updated() afterwards.
 */
package com.calvetor.autoupdate;

import com.enterprisedt.net.ftp.FTPClient;
import com.enterprisedt.net.ftp.FTPConnectMode;
import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FTPFile;
import com.enterprisedt.net.ftp.FTPTransferType;
import com.calvetor.ui.MessageDialog;
import com.calvetor.ui.UIErrorHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class AutoUpdateDownloader extends Thread
{
	private JFrame applicationFrame;
	private String applicationName;
	private String applicationVersion;
	private String installationPath;
	private String updateVersionURL;
	private String ftpAddress;
	private String login;
	private String password;
	private String ftpPath;
	private UIErrorHandler errorHandler;
	private MessageDialog messageDialog;
	/**
	 * Root that every downloaded file must land under; built once in the constructor and used both
	 * for building paths and for the containment check.
	 */
	private String localUpdateDir;
	/**
	 * Both flags are cleared at the start of run; update turns true once the user accepts, even if
	 * the download later fails, and error turns true on any processError call.
	 */
	private boolean error;
	private boolean update;
	
	
	public AutoUpdateDownloader( JFrame applicationFrame,
	                             String applicationName,
								 String applicationVersion,
								 String updateVersionURL,
								 String ftpAddress,
								 String login,
								 String password,
								 String ftpPath,
								 UIErrorHandler errorHandler
	                           )
	{
		super("Application Update");
		this.applicationFrame = applicationFrame;
		this.applicationName = applicationName;
		this.applicationVersion = applicationVersion;
		this.updateVersionURL = updateVersionURL;
		this.ftpAddress = ftpAddress;
		this.login = login;
		this.password = password;
		this.ftpPath = ftpPath;
		this.errorHandler = errorHandler;
		error = false;
		update = false;
		
		// Get current dir for installation
		installationPath = System.getProperty("user.dir");
		// Resolved against user.dir, so the update directory follows the process's working
		// directory; it is created here so later mkdirs and get calls have a parent.
		localUpdateDir = new StringBuffer(installationPath).append(File.separator)
                                                                 .append(AutoUpdate.LOCAL_UPDATE_DIR).toString();
		File updateDir = new File(localUpdateDir);
		if( ! updateDir.exists() )
			updateDir.mkdirs();
	}
	
	public void run()
	{
		// Reset so a reused instance reports only this run's outcome.
		error = false;
		update = false;
		
		// See if there is an update version
		messageDialog = new MessageDialog(applicationFrame,
		                                  "Updating",
										  "Checking for updates.",
										  false);
		if( updateAvailable() )
		{
			messageDialog.dispose();
			String message = new StringBuffer("An update was found for ").append(applicationName)
		                                         .append(".\nWould you like to download and install the update?").toString();
			int result = JOptionPane.showConfirmDialog(applicationFrame,
			                                           message,
													   "Update Found",
													   JOptionPane.YES_NO_OPTION);
			// Declining or closing the prompt returns with update still false.
			if( result != JOptionPane.YES_OPTION )
				return;
			
			update = true;
			
			// connect replaces messageDialog with its own progress dialog, so the dispose below
			// closes that one; on failure connect has already reported the error and disposed it.
			FTPClient ftp = connect();
			
			if( ftp == null )
				return;
			
			// An empty stack makes the walk begin at ftpPath itself.
			AutoUpdateDirStack dirStack = new AutoUpdateDirStack();
			downloadFiles(ftp, ftpPath, dirStack);
			
			messageDialog.dispose();
			try
			{
				ftp.quit();
			}
			catch( FTPException fe ){}
			catch( IOException ie ){}
			
			try
			{
				// Pauses three seconds before the thread ends.
				sleep(3000);
			}
			catch( InterruptedException iex ){}
		}
		else
			messageDialog.dispose();
	}
	
	public boolean error()
	{
		return error;
	}
	
	public boolean updated()
	{
		return update;
	}
	
	/**
	 * Both overloads set the error flag, pass the details to the shared handler and close whatever
	 * progress dialog is current, so a caller only needs to return afterwards.
	 */
	private void processError( String message, Exception e )
	{
		error = true;
		errorHandler.processError(message, e);
		messageDialog.dispose();
	}
	
	private void processError( String message, String method )
	{
		error = true;
		errorHandler.processError(message, method);
		messageDialog.dispose();
	}
	
	private boolean updateAvailable()
	{
		String remoteVersion = null;
		URL url = null;
		try
		{
			// String.valueOf turns a null base into the text null, which has no protocol and so
			// lands in the MalformedURLException branch.
			url = new URL( new StringBuffer(String.valueOf(updateVersionURL)).append("/version.txt").toString() );
		}
		catch( MalformedURLException e )
		{
			processError("There was an error checking for updates.  Please contact support.", e);
			return false;
		}
		
		try
		{
			InputStream stream = url.openStream();
			try
			{
				// Only the first line is read, and it is taken as the remote version string.
				remoteVersion = new BufferedReader( new InputStreamReader(stream) ).readLine();
			}
			finally
			{
				stream.close();
			}
		}
		catch( IOException e )
		{
			// Any read failure is treated as being offline and shown in a plain message box rather
			// than through processError, so error stays false.
			String message = new StringBuffer("You are not currently connected to the Internet\n")
		                                         .append("We'll check for free upgrades next time you open ")
												 .append(applicationName).append(" and are connected to the Internet.").toString();
			JOptionPane.showMessageDialog( applicationFrame, message );
			return false;
		}
		
		// True only when the installed version is strictly lower, e.g. installed 1.1.5 against
		// remote 1.2 gives levels 1,1,5 and 1,2,0, and the second level decides.
		if( AutoUpdateVersion.oldVersion(applicationVersion, remoteVersion) )
			return true;
		
		return false;
	}
	
	private void downloadFiles( FTPClient ftp, String home, AutoUpdateDirStack dirStack )
	{
		FTPFile[] files = null;
		try
		{
			// Changes to an absolute remote path on each call instead of relying on the current
			// directory, so a recursive call starts from home plus the stacked subdirectory names.
			ftp.chdir(new StringBuffer(String.valueOf(home)).append(dirStack.getPath("/")).toString());
			files = ftp.dirDetails(".");
			
			for( int i = 0; i < files.length; i++ )
			{
				String name = files[i].getName();
				// Following these entries would recurse into the same directory or climb above it.
				if( name.equals(".") || name.equals("..") )
					continue;
				
				File target = new File(new StringBuffer(localUpdateDir)
				                           .append(dirStack.getPath(File.separator)).toString(), name);
				// Checked before any directory is made or file written, so an entry name that
				// resolves outside the update directory stops this directory's listing.
				if( ! insideUpdateDir(target) )
				{
					processError("Error downloading files", "downloadFiles");
					return;
				}
				
				if( files[i].isDir() )
				{
					if( ! createLocalDir(dirStack, name) )
					{
						processError("Error creating dir", "downloadFiles");
						return;
					}
					
					// Push, recurse, pop and cdup must stay paired so the stack depth and the
					// server's current directory match again when the loop moves on to the next
					// entry.
					dirStack.push(name);
					
					downloadFiles(ftp, home, dirStack);
					
					dirStack.pop();
					ftp.cdup();
				}
				else
				{
					messageDialog.setLabel(new StringBuffer("Downloading file ").append(name).toString());
					downloadFile(ftp, dirStack, name);
				}
			}
		}
		catch( FTPException fe )
		{
			processError("Error downloading files", fe);
			return;
		}
		catch( IOException e )
		{
			processError("Error downloading files", e);
			return;
		}
		catch( ParseException pe )
		{
			processError("Error downloading files", pe);
			return;
		}
	}
	
	/**
	 * Compares canonical paths so parent segments and links are resolved first; requiring the
	 * trailing separator also rejects the update directory itself and a sibling that only shares
	 * its prefix, such as base2 beside base.
	 */
	private boolean insideUpdateDir( File file ) throws IOException
	{
		String base = new File(localUpdateDir).getCanonicalPath();
		String path = file.getCanonicalPath();
		return path.startsWith(base + File.separator);
	}
	
	/**
	 * Returns true when the directory already exists, otherwise the result of mkdirs.
	 */
	private boolean createLocalDir( AutoUpdateDirStack dirStack, String dir )
	{
		String localPath = new StringBuffer(localUpdateDir).append(dirStack.getPath(File.separator)).toString();
		File localDir = new File(localPath, dir);
		if( ! localDir.exists() )
			return localDir.mkdirs();
		else
			return true;
	}
	
	private void downloadFile( FTPClient ftp, AutoUpdateDirStack dirStack, String filename )
	{
		String localUpdatePath = new StringBuffer(localUpdateDir)
		                             .append(dirStack.getPath(File.separator))
		                             .append(File.separator)
		                             .append(filename).toString();
		// The remote name is relative, so this depends on downloadFiles having changed to the
		// matching remote directory; failures are reported here and the caller's loop moves on to
		// the next entry.
		try
		{
			// Text files go as ASCII so line endings are converted; everything else, jars
			// included, is transferred byte for byte.
			if( filename.endsWith(".txt") )
				ftp.setType(FTPTransferType.ASCII);
			else
				ftp.setType(FTPTransferType.BINARY);
			
			if( filename.endsWith(".jar") )
			{
				downloadJar(ftp, dirStack, filename);
			}
			else
				ftp.get(localUpdatePath, filename);
		}
		catch( FTPException fe )
		{
			processError(new StringBuffer("Error downloading file ").append(filename).toString(), fe);
		}
		catch( IOException e )
		{
			processError(new StringBuffer("Error downloading file ").append(filename).toString(), e);
		}
	}
	
	private void downloadJar( FTPClient ftp, AutoUpdateDirStack dirStack, String filename ) throws FTPException, IOException
	{
		String localJarPath = new StringBuffer(localUpdateDir)
		                             .append(dirStack.getPath(File.separator)).toString();
		File localJarFile = new File(localJarPath, filename);
		// A jar with no local copy is fetched without any version check.
		if( ! localJarFile.exists() )
		{
			ftp.get(new StringBuffer(localJarPath).append(File.separator).append(filename).toString(),
			        filename);
			return;
		}
		
		// Builds a jar URL over the HTTP update location, base plus stack path plus the file name
		// plus !/, so the remote manifest can be read without a full FTP download.
		StringBuffer buffer = new StringBuffer("jar:");
		buffer.append(updateVersionURL);
		buffer.append(dirStack.getPath("/"));
		buffer.append(filename);
		buffer.append("!/");
		String remotePath = buffer.toString();
		JarFileVersion remoteJar = new JarFileVersion(remotePath);
		JarFileVersion localJar = new JarFileVersion(localJarFile);
		
		// Downloads only when the local manifest version is older; a local jar without
		// Bundle-Version reads as 0.0.0 and is always replaced.
		if( localJar.oldVersion(remoteJar) )
		{
			ftp.get(new StringBuffer(localJarPath).append(File.separator).append(filename).toString(), filename);
		}
	}
	
	private FTPClient connect()
	{
		boolean connected = false;
		messageDialog = new MessageDialog(applicationFrame,
										  "Updating",
										  "Connecting to server.",
										  false);
		FTPClient ftp = new FTPClient();
		try
		{
			ftp.setRemoteHost(ftpAddress);
			ftp.setConnectMode(FTPConnectMode.PASV);
			ftp.setTimeout(60000); // Wait one minute before timing out
			ftp.connect();
			
			// Polls once a second for up to 59 checks (i runs from 1000 through 59000), about the
			// same as the one-minute timeout set above.
			for( int i = 1000; i < 60000; i += 1000 )
			{
				if( ftp.connected() )
				{
					connected = true;
					break;
				}
				try
				{
					Thread.sleep(1000);
				}
				catch( InterruptedException e ){}
			}
		}
		catch( FTPException fe )
		{
			processError("Error connecting to server. Please be sure you are connected to the internet.", fe);
			return null;
		}
		catch( IOException e )
		{
			processError("Error connecting to server. Please be sure you are connected to the internet.", e);
			return null;
		}
		
		if( ! connected )
		{
			// Reached only when the polling loop never saw a connection.
			processError("Error, can't connect to server.  Please try again later.", "Upload");
			return null;
		}
		
		messageDialog.setLabel("Logging in to server.");
		
		try
		{
			ftp.login(login, password);
		}
		catch( FTPException fe )
		{
			processError("Error logging into server.", fe);
			return null;
		}
		catch( IOException e )
		{
			processError("Error logging into server.", e);
			return null;
		}
		
		return ftp;
	}
	
}
