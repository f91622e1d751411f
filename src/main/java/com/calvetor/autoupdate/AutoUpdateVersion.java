/*
 * Compares dotted version strings of up to three numeric levels, release, modification and fix,
 * most significant first.
 */
package com.calvetor.autoupdate;

import java.util.StringTokenizer;

public class AutoUpdateVersion
{
	
	public static int RELEASE_LEVEL = 0;
	public static int MODIFICATION_LEVEL = 1;
	public static int FIX_LEVEL = 2;
	
	
	public AutoUpdateVersion()
	{}
	
	public static int[] getLevels( String version )
	{
		int[] versionLevels = new int[3];
		StringTokenizer tokens = new StringTokenizer(version, ".");
		
		for( int i = 0; i < 3; i++ )
		{
			if( tokens.hasMoreTokens() )
			{
				versionLevels[i] = Integer.parseInt(tokens.nextToken());
			}
			else
			{
				versionLevels[i] = 0;
			}
		}
		
		return versionLevels;
	}
	
	/**
	 * Returns 1, -1 or 0 from the first level that differs, e.g. 2.0 against 1.9.9 returns 1 at
	 * the release level.
	 */
	public static int compare( String version1, String version2 )
	{
		int[] versionLevels1 = getLevels(version1);
		int[] versionLevels2 = getLevels(version2);
		
		if( versionLevels1[RELEASE_LEVEL] > versionLevels2[RELEASE_LEVEL] )
			return 1;
		else if( versionLevels1[RELEASE_LEVEL] < versionLevels2[RELEASE_LEVEL] )
			return -1;
		
		if( versionLevels1[MODIFICATION_LEVEL] > versionLevels2[MODIFICATION_LEVEL] )
			return 1;
		else if( versionLevels1[MODIFICATION_LEVEL] < versionLevels2[MODIFICATION_LEVEL] )
			return -1;
		
		if( versionLevels1[FIX_LEVEL] > versionLevels2[FIX_LEVEL] )
			return 1;
		else if( versionLevels1[FIX_LEVEL] < versionLevels2[FIX_LEVEL] )
			return -1;
		return 0;
	}
	
	/**
	 * True only when version1 is strictly lower; equal versions give false.
	 */
	public static boolean oldVersion( String version1, String version2 )
	{
		if( compare(version1, version2) < 0 )
			return true;
		return false;
	}
	
}
