/*
 * Tests the update hook, run as the test application runs it, against one in-process UpdateHost
 * shared by the whole class, and tests the install utility's full mode window. Before each test,
 * user.dir is set to a fresh install folder and the host's version.txt is reset to 1.2.0, so a
 * hook built at 1.1.5 finds a newer version unless the test overwrites that file. The hook runs in
 * a thread of its own while the test thread answers its dialogs through UpdateHost.click. Windows
 * are disposed after each test so that their labels do not show up in the next test's
 * UpdateHost.showing().
 */
package com.calvetor.autoupdate;

import static com.calvetor.autoupdate.UpdateHost.read;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvetor.ui.UIErrorHandler;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Map;

import javax.swing.JFrame;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
*	The update hook as the test application runs it, against the update
*	host's names (stubs/hosts points them at this machine), and the install
*	utility's full mode window.
*
**/
class AutoUpdateTest
{
	/**
	 * The host name is resolved through stubs/hosts to this machine, where UpdateHost serves HTTP
	 * on port 80; the path maps to host.updates.
	 */
	static final String URL = "http://www.updates.example/updates/loopwriter";
	static UpdateHost host;
	
	@TempDir
	File install;
	
	@BeforeAll
	static void startHost( @TempDir File folder ) throws Exception
	{
		// The host binds the fixed ports 80 and 21, so it is started once for all the tests of the
		// class.
		host = new UpdateHost(folder);
	}
	
	@AfterAll
	static void stopHost()
	{
		host.stop();
	}
	
	@BeforeEach
	void installFolder() throws Exception
	{
		// The assertions look for the update, backup and error files under this test's install
		// folder, so user.dir points there.
		System.setProperty( "user.dir", install.getPath() );
		UpdateHost.write( new File(host.updates, "version.txt"), "1.2.0\n" );
	}
	
	@AfterEach
	void closeWindows()
	{
		// Dialogs left open by a test, including the restart prompt of a finished hook, are closed
		// here.
		for( Window window : Window.getWindows() )
			window.dispose();
	}
	
	/** Runs the hook as Driver does, in a thread of its own so that the test can answer its dialogs. */
	Thread hook( String updateVersionURL, String password )
	{
		String errorFile = new File(install, "errorFile.txt").getPath();
		// The AutoUpdate constructor does its whole check inside the call and waits on its
		// dialogs, which is why it runs off the test thread.
		Thread thread = new Thread( () -> new AutoUpdate( new JFrame("Test App"), "Test App", "1.1.5", updateVersionURL,
		                                                  "ftp.updates.example", "USERNAME", password,
		                                                  "/public_html/updates/loopwriter",
		                                                  new UIErrorHandler(errorFile, "Test App") ) );
		thread.start();
		return thread;
	}
	
	@Test
	void driverOpensItsWindowAndChecksForAnUpdate() throws Exception
	{
		UpdateHost.write( new File(host.updates, "version.txt"), "1.1.5\n" );
		// The counter adds up over every test that uses the shared host, so only the rise of one
		// is checked.
		int checks = host.versionChecks.get();
		
		Driver driver = new Driver();
		
		assertTrue( driver.isShowing() );
		// With equal versions no update dialog opens; only the Driver window's own label is
		// showing.
		assertEquals( "What's up dude?\n", UpdateHost.showing() );
		assertEquals( checks + 1, host.versionChecks.get() );
	}
	
	@Test
	void newerVersionIsOfferedAndNoDownloadsNothing() throws Exception
	{
		Thread thread = hook(URL, "PASSWORD");
		assertTrue( UpdateHost.click("No").startsWith("An update was found for Test App.") );
		thread.join(10000);
		
		assertFalse( thread.isAlive() );
		// Answering No leaves the local update folder present but empty.
		assertEquals( 0, new File(install, AutoUpdate.LOCAL_UPDATE_DIR).list().length );
		assertEquals( "", UpdateHost.showing() );
	}
	
	@Test
	void unreachableHostIsReportedAsNotConnected() throws Exception
	{
		// Nothing listens on port 9 here, so the version check cannot connect.
		Thread thread = hook("http://www.updates.example:9/updates/loopwriter", "PASSWORD");
		
		assertTrue( UpdateHost.click("OK").startsWith("You are not currently connected to the Internet") );
		thread.join(10000);
		assertFalse( thread.isAlive() );
	}
	
	@Test
	void versionsCompareByLevelAndMissingLevelsCountAsZero() throws Exception
	{
		// Levels are compared as numbers and missing levels count as zero: "1.2" equals "1.2.0",
		// and "1.10" is newer than "1.9.9" because 10 > 9.
		assertEquals( 0, AutoUpdateVersion.compare("1.2", "1.2.0") );
		assertEquals( 1, AutoUpdateVersion.compare("1.10", "1.9.9") );
		assertTrue( AutoUpdateVersion.oldVersion("1.1.5", "2") );
		assertFalse( AutoUpdateVersion.oldVersion("1.1.5", "1.1.5") );
		
		// A jar with no Bundle-Version reads as 0.0.0, so it is older than the jar at 1.0.
		JarFileVersion unversioned = new JarFileVersion( UpdateHost.jar(new File(install, "plain.jar"), null) );
		JarFileVersion released = new JarFileVersion( UpdateHost.jar(new File(install, "core.jar"), "1.0") );
		assertEquals( "0.0.0", unversioned.getVersion() );
		assertTrue( unversioned.oldVersion(released) );
		assertFalse( released.oldVersion(unversioned) );
	}
	
	@Test
	void updateIsDownloadedAsATreeThenRestartIsAsked() throws Exception
	{
		File update = new File(install, AutoUpdate.LOCAL_UPDATE_DIR);
		// A carriage return, a line feed, a zero byte and 255 show that the file is copied byte
		// for byte, not converted as text.
		byte[] binary = { 13, 10, 0, (byte)255 };
		UpdateHost.write( new File(host.updates, "readme.txt"), "new readme\n" );
		UpdateHost.jar( new File(host.updates, "lib/core.jar"), "1.2.0" );
		Files.write( new File(host.updates, "lib/data.bin").toPath(), binary );
		UpdateHost.jar( new File(host.updates, "lib/keep.jar"), "1.2.0" );
		// Jars already downloaded: an older one is fetched again, a newer one is kept.
		UpdateHost.jar( new File(update, "lib/core.jar"), "1.1.0" );
		UpdateHost.jar( new File(update, "lib/keep.jar"), "1.3.0" );
		
		Thread thread = hook(URL, "PASSWORD");
		UpdateHost.click("Yes");
		thread.join(30000);
		
		assertFalse( thread.isAlive() );
		assertEquals( "new readme\n", read(new File(update, "readme.txt")) );
		assertArrayEquals( binary, Files.readAllBytes(new File(update, "lib/data.bin").toPath()) );
		assertEquals( "1.2.0", new JarFileVersion(new File(update, "lib/core.jar")).getVersion() );
		assertEquals( "1.3.0", new JarFileVersion(new File(update, "lib/keep.jar")).getVersion() );
		// The restart prompt is still open at this point, since the test never answers it.
		assertTrue( UpdateHost.showing().startsWith("Test App must close in order to complete the installation.") );
		assertFalse( new File(install, "errorFile.txt").exists() );
	}
	
	@Test
	void refusedLoginIsLoggedAndShownWithoutRestart() throws Exception
	{
		// The FTP user's password is PASSWORD, so this login is refused.
		Thread thread = hook(URL, "WRONG");
		UpdateHost.click("Yes");
		assertTrue( UpdateHost.click("OK").startsWith("Error logging into server.") );
		thread.join(10000);
		
		assertFalse( thread.isAlive() );
		String log = read( new File(install, "errorFile.txt") );
		// The entry is a date that starts with a three-letter day and month, then "; ", the
		// message, the FTP exception and its stack trace.
		assertTrue( log.matches("(?s)\\w{3} \\w{3} .*; \nError logging into server.\ncom.enterprisedt.net.ftp.FTPException: .*\tat .*") );
		assertEquals( "", UpdateHost.showing() );
	}
	
	@Test
	void jarVersionsAreListedFromSubFolders() throws Exception
	{
		UpdateHost.jar( new File(install, "editor.jar"), "2.0.1" );
		UpdateHost.jar( new File(install, "lib/plain.jar"), null );
		UpdateHost.write( new File(install, "lib/readme.txt"), "" );
		Hashtable versions = new Hashtable();
		
		// Keys are the given name, ".jar.version." and the jar's file name; lib/plain.jar is found
		// in the sub-folder and lib/readme.txt is skipped.
		AutoUpdate.getJarVersions( versions, install, "Editor" );
		
		assertEquals( Map.of("Editor.jar.version.editor.jar", "2.0.1", "Editor.jar.version.plain.jar", "0.0.0"), versions );
		// The jars are closed again: no file descriptor of this process points into the folder.
		for( File descriptor : new File("/proc/self/fd").listFiles() )
			assertFalse( descriptor.getCanonicalPath().startsWith(install.getCanonicalPath()) );
	}
	
	@Test
	void fullModeInstallsTheUpdateThenUninstallRestoresTheBackup() throws Exception
	{
		File backup = new File(install, AutoUpdate.LOCAL_BACKUP_DIR);
		// readme.txt and lib/core.txt hold "old" content with "new" copies in the update folder;
		// the backup holds the old copies for the uninstall.
		UpdateHost.installed(install);
		UpdateHost.write( new File(backup, "readme.txt"), "old" );
		UpdateHost.write( new File(backup, "lib/core.txt"), "old core" );
		
		new ApplicationUpdateUtility("full", "TestApp");
		UpdateHost.click("Install Update");
		// One confirmation a folder level: lib/ first, then the install folder.
		assertEquals( "Update has been successfully installed.\n", UpdateHost.click("OK") );
		assertEquals( "Update has been successfully installed.\n", UpdateHost.click("OK") );
		assertEquals( "new", read(new File(install, "readme.txt")) );
		assertEquals( "new core", read(new File(install, "lib/core.txt")) );
		
		UpdateHost.click("Uninstall Update");
		assertEquals( "Update has been successfully uninstalled.\n", UpdateHost.click("OK") );
		assertEquals( "Update has been successfully uninstalled.\n", UpdateHost.click("OK") );
		assertEquals( "old", read(new File(install, "readme.txt")) );
		assertEquals( "old core", read(new File(install, "lib/core.txt")) );
		assertEquals( "", UpdateHost.showing() );
	}
	
	@Test
	void uninstallWithoutBackupIsLoggedAndShown() throws Exception
	{
		new ApplicationUpdateUtility("full", "TestApp");
		UpdateHost.click("Uninstall Update");
		
		assertEquals( "Error, no backup files exist.\n", UpdateHost.click("OK") );
		// Full mode logs to installErrors.txt with the name of the method that failed, unlike the
		// hook's errorFile.txt.
		assertTrue( read(new File(install, "installErrors.txt")).matches("\\w{3} \\w{3} .*; unInstallFiles; \nError, no backup files exist.\n\n") );
	}
}
