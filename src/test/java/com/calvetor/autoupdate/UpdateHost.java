package com.calvetor.autoupdate;

import com.sun.net.httpserver.HttpServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission;

/**
*	Test helper: the update host in-process (HTTP on port 80 over public_html/,
*	FTP on port 21 over the folder), and answers to the programs' dialogs.
*
**/
class UpdateHost
{
	/** The folder's public_html/updates/loopwriter. */
	final File updates;
	final AtomicInteger versionChecks = new AtomicInteger();
	private HttpServer http;
	private FtpServer ftp;
	
	UpdateHost( File folder ) throws Exception
	{
		updates = new File(folder, "public_html/updates/loopwriter");
		updates.mkdirs();
		
		http = HttpServer.create( new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0 );
		http.createContext( "/", exchange ->
		{
			File file = new File(folder, "public_html" + exchange.getRequestURI().getPath());
			if( file.getName().equals("version.txt") )
				versionChecks.incrementAndGet();
			byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
			exchange.sendResponseHeaders( body == null ? 404 : 200, body == null ? -1 : body.length );
			if( body != null )
				exchange.getResponseBody().write(body);
			exchange.close();
		} );
		http.start();
		
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("localhost");
		listener.setPort(21);
		factory.addListener( "default", listener.createListener() );
		BaseUser user = new BaseUser();
		user.setName("USERNAME");
		user.setPassword("PASSWORD");
		user.setHomeDirectory(folder.getPath());
		user.setAuthorities( List.of(new ConcurrentLoginPermission(0, 0)) );
		factory.getUserManager().save(user);
		ftp = factory.createServer();
		ftp.start();
	}
	
	void stop()
	{
		ftp.stop();
		http.stop(0);
	}
	
	static String read( File file ) throws Exception
	{
		return Files.readString( file.toPath() );
	}
	
	static File write( File file, String text ) throws Exception
	{
		file.getParentFile().mkdirs();
		Files.writeString( file.toPath(), text );
		return file;
	}
	
	/** Writes an installed readme.txt and lib/core.txt, and newer ones in application_update/. */
	static void installed( File install ) throws Exception
	{
		write( new File(install, "readme.txt"), "old" );
		write( new File(install, "lib/core.txt"), "old core" );
		write( new File(install, AutoUpdate.LOCAL_UPDATE_DIR + "/readme.txt"), "new" );
		write( new File(install, AutoUpdate.LOCAL_UPDATE_DIR + "/lib/core.txt"), "new core" );
	}
	
	/** Writes an empty jar whose manifest has the given Bundle-Version, or none when it is null. */
	static File jar( File file, String bundleVersion ) throws Exception
	{
		file.getParentFile().mkdirs();
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put( Attributes.Name.MANIFEST_VERSION, "1.0" );
		if( bundleVersion != null )
			manifest.getMainAttributes().putValue( "Bundle-Version", bundleVersion );
		new JarOutputStream( new FileOutputStream(file), manifest ).close();
		return file;
	}
	
	/** Waits for a showing window with the button, clicks it and returns the window's label texts. */
	static String click( String button ) throws Exception
	{
		for( int wait = 0; wait < 300; wait++ )
		{
			for( Window window : Window.getWindows() )
			{
				AbstractButton[] found = new AbstractButton[1];
				StringBuffer text = new StringBuffer();
				if( window.isShowing() )
					scan( window, button, found, text );
				if( found[0] != null )
				{
					// A JOptionPane resets its value on COMPONENT_SHOWN, which the showing thread
					// posts under the tree lock: let it be handled before the click.
					synchronized( window.getTreeLock() ) {}
					SwingUtilities.invokeAndWait( () -> {} );
					SwingUtilities.invokeLater( found[0]::doClick );
					SwingUtilities.invokeAndWait( () -> {} );
					return text.toString();
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError( "No window shows the button " + button );
	}
	
	/** Returns the label texts of the showing windows. */
	static String showing()
	{
		StringBuffer text = new StringBuffer();
		for( Window window : Window.getWindows() )
			if( window.isShowing() )
				scan( window, null, new AbstractButton[1], text );
		return text.toString();
	}
	
	private static void scan( Container container, String button, AbstractButton[] found, StringBuffer text )
	{
		for( Component component : container.getComponents() )
		{
			if( component instanceof JLabel && ((JLabel)component).getText() != null )
				text.append( ((JLabel)component).getText() ).append( "\n" );
			if( component instanceof AbstractButton && ((AbstractButton)component).getText().equals(button) )
				found[0] = (AbstractButton)component;
			if( component instanceof Container )
				scan( (Container)component, button, found, text );
		}
	}
}
