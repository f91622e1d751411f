package com.calvetor.autoupdate;

import java.io.File;
import java.util.Stack;

/**
*	This class represents an extended stack class that can produce an
*	appropriately formatted path string for use in dealing with 
*	directories.
*
**/
class AutoUpdateDirStack extends Stack 
	{
	/**
	*	Consturctor.
	**/
	public AutoUpdateDirStack()
		{
		super();
		}
		
	/**
	*	Returns the contents of this stack as a directory path.  Each 
	*	element of the stack is used as the name of the directory, with the 
	*	element furthest to the top of the stack deepest contained.
	*
	*	@return String		The path represented by the stacks elements.
	**/
	public String getPath()
		{
		return getPath(File.separator);
		}
		
	/**
	*	Returns the contents of this stack as a directory path.  Each 
	*	element of the stack is used as the name of the directory, with the 
	*	element furthest to the top of the stack deepest contained.
	*
	*	@param delim	The delimiter to use between two directories.
	*
	*	@return String		The path represented by the stacks elements.
	**/
	public String getPath(String delim)
		{
		// The path always starts and ends with delim. An empty stack gives just delim, and [lib,
		// ext] gives "/lib/ext/".
		StringBuffer buffer = new StringBuffer(delim);
		int count = size();
		
		for(int i = 0; i < count; i++)
			{
			// Index 0 is the bottom of the stack, so the first name pushed is the outermost
			// directory.
			String dir = (String)elementAt(i);
			buffer.append(dir);
			buffer.append(delim);
			}
		
		return buffer.toString();
		}
	}
