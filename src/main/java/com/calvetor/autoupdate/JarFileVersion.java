/*
 * Reads the Bundle-Version main attribute from a jar manifest, taken either from a local file or
 * from a jar: URL, and keeps it as a string for the static AutoUpdateVersion comparison.
 */
package com.calvetor.autoupdate;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public class JarFileVersion extends AutoUpdateVersion
{
	private String version;
	
	
	public JarFileVersion( File file )
	{
		// The default 0.0.0 stays when the jar cannot be opened, has no manifest or lacks the
		// attribute; errors are printed, not thrown.
		version = "0.0.0";
		try( JarFile jarFile = new JarFile(file) )
		{
			Manifest manifest = jarFile.getManifest();
			if( manifest == null )
				return;
			Attributes attributes = manifest.getMainAttributes();
			String bundleVersion = attributes.getValue( new Attributes.Name("Bundle-Version") );
			if( bundleVersion != null )
				version = bundleVersion;
		}
		catch( IOException e )
		{
			System.out.println(e);
		}
	}
	
	/**
	 * Expects a jar: URL ending in !/ so that openConnection yields a JarURLConnection and
	 * getManifest reads the remote archive's manifest.
	 */
	public JarFileVersion( String urlString )
	{
		URL url = null;
		version = "0.0.0";
		try
		{
			url = new URL(urlString);
		}
		catch( MalformedURLException e )
		{
			System.out.println(e);
			return;
		}
		
		try
		{
			JarURLConnection jarConnection = (JarURLConnection)url.openConnection();
			Manifest manifest = jarConnection.getManifest();
			if( manifest == null )
				return;
			Attributes attributes = manifest.getMainAttributes();
			String bundleVersion = attributes.getValue( new Attributes.Name("Bundle-Version") );
			if( bundleVersion != null )
				version = bundleVersion;
		}
		catch( IOException e )
		{
			System.out.println(e);
		}
	}
	
	public boolean oldVersion( JarFileVersion jarFile )
	{
		// A version of 0.0.0, whether read or defaulted, always counts as older, so such a jar is
		// always replaced; otherwise the inherited static comparison decides.
		if( version.equals("0.0.0") )
			return true;
		return oldVersion(version, jarFile.getVersion());
	}
	
	public String getVersion()
	{
		return version;
	}
	
}
