package com.calvetor.autoupdate;

import static com.calvetor.autoupdate.UpdateHost.read;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.io.File;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
*	The install utility's full mode window, in the install folder.
*
**/
class ApplicationUpdateUtilityTest
{
	@TempDir
	File install;
	
	@BeforeEach
	void installFolder()
	{
		System.setProperty( "user.dir", install.getPath() );
	}
	
	@AfterEach
	void closeWindows()
	{
		for( Window window : Window.getWindows() )
			window.dispose();
	}
	
	@Test
	void fullModeInstallsTheUpdateThenUninstallRestoresTheBackup() throws Exception
	{
		File backup = new File(install, AutoUpdate.LOCAL_BACKUP_DIR);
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
		assertTrue( UpdateHost.showing().isEmpty() );
	}
	
	@Test
	void uninstallWithoutBackupIsLoggedAndShown() throws Exception
	{
		new ApplicationUpdateUtility("full", "TestApp");
		UpdateHost.click("Uninstall Update");
		
		assertEquals( "Error, no backup files exist.\n", UpdateHost.click("OK") );
		assertTrue( read(new File(install, "installErrors.txt")).matches("\\w{3} \\w{3} .*; unInstallFiles; \nError, no backup files exist.\n\n") );
	}
}
