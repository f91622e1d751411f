package com.calvetor.autoupdate;

import static com.calvetor.autoupdate.UpdateHost.read;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.awt.Dimension;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
*	The programs as their users start them, from target/AutoUpdate.jar
*	copied into an install folder; their dialogs, which open in the middle
*	of the screen, are answered with the space key.
*
**/
class AutoUpdateIT
{
	@TempDir
	File install;
	
	Process start( String... arguments ) throws Exception
	{
		Files.copy( new File("target/AutoUpdate.jar").toPath(), new File(install, "AutoUpdate.jar").toPath() );
		List<String> command = new ArrayList<String>();
		command.add( System.getProperty("java.home") + "/bin/java" );
		command.addAll( List.of(arguments) );
		return new ProcessBuilder(command).directory(install).inheritIO().start();
	}
	
	/** Presses space in the middle of the screen while the process, or a utility that it started, runs. */
	static void answer( Process process ) throws Exception
	{
		Robot robot = new Robot();
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		for( int wait = 0; wait < 120 && (process.isAlive() || utilities().count() > 0); wait++ )
		{
			robot.mouseMove( screen.width / 2, screen.height / 2 );
			robot.keyPress(KeyEvent.VK_SPACE);
			robot.keyRelease(KeyEvent.VK_SPACE);
			Thread.sleep(500);
		}
		process.destroy();
		utilities().forEach(ProcessHandle::destroy);
	}
	
	/** The install utilities running in update mode; Runtime.exec has started one before it returns. */
	static Stream<ProcessHandle> utilities()
	{
		return ProcessHandle.allProcesses().filter( p -> p.info().commandLine().orElse("").contains("AutoUpdate.jar update") );
	}
	
	@Test
	void driverDownloadsTheUpdateThenContinueHandsOverToTheUtility( @TempDir File folder ) throws Exception
	{
		UpdateHost host = new UpdateHost(folder);
		try
		{
			UpdateHost.write( new File(host.updates, "version.txt"), "1.2.0\n" );
			UpdateHost.write( new File(host.updates, "docs/notes.txt"), "new notes\n" );
			UpdateHost.write( new File(install, "docs/notes.txt"), "old notes\n" );
			// Continue starts the utility with the Driver's Java, here under a path with a space.
			File javaHome = Files.createSymbolicLink( new File(folder, "java home").toPath(), new File(System.getProperty("java.home")).toPath() ).toFile();
			
			Process driver = start( "-Djdk.net.hosts.file=" + new File("stubs/hosts").getAbsolutePath(), "-Djava.home=" + javaHome,
			                        "-cp", "AutoUpdate.jar", "com.calvetor.autoupdate.Driver" );
			answer(driver);
			
			assertEquals( 0, driver.exitValue() );
			assertEquals( "new notes\n", read(new File(install, "docs/notes.txt")) );
			assertEquals( "old notes\n", read(new File(install, AutoUpdate.LOCAL_BACKUP_DIR + "/docs/notes.txt")) );
			assertEquals( "1.2.0\n", read(new File(install, "version.txt")) );
		}
		finally
		{
			host.stop();
		}
	}
	
	@Test
	void updateModeEmptiesTheBackupThenBacksUpAndInstalls() throws Exception
	{
		File backup = new File(install, AutoUpdate.LOCAL_BACKUP_DIR);
		UpdateHost.installed(install);
		UpdateHost.write( new File(backup, "lib/stale.txt"), "stale" );
		UpdateHost.write( new File(install, AutoUpdate.LOCAL_UPDATE_DIR + "/lib/added.txt"), "added" );
		
		Process utility = start( "-jar", "AutoUpdate.jar", "update", "TestApp" );
		answer(utility);
		
		assertEquals( 0, utility.exitValue() );
		assertEquals( "new", read(new File(install, "readme.txt")) );
		assertEquals( "new core", read(new File(install, "lib/core.txt")) );
		assertEquals( "added", read(new File(install, "lib/added.txt")) );
		assertEquals( "old", read(new File(backup, "readme.txt")) );
		assertEquals( "old core", read(new File(backup, "lib/core.txt")) );
		assertFalse( new File(backup, "lib/stale.txt").exists() );
		assertFalse( new File(backup, "lib/added.txt").exists() );
	}
}
