package com.calvetor.ui;

import com.calvetor.autoupdate.ApplicationUpdateUtility;

import java.io.File;

/**
*	Handles the errors of an application: each error is appended, dated,
*	to the application's error file and shown to the user in a warning
*	dialog.
*
*	@see ApplicationUpdateUtility#processError(File, String, Exception, boolean)
*
**/
public class UIErrorHandler
	{
	// The file that errors are appended to.
	private File errorFile;
	
	/**
	*	Constructor.
	*
	*	@param errorFilePath		The fully qualified path of the error file.
	*
	*	@param applicationName		The name of the application whose errors
	*								are handled.
	**/
	public UIErrorHandler(String errorFilePath, String applicationName)
		{
		errorFile = new File(errorFilePath);
		}
		
	/**
	*	Logs the error with its stack trace and shows it to the user.
	*
	*	@param message		The message to display.
	*
	*	@param e			The exception that was thrown.
	**/
	public void processError(String message, Exception e)
		{
		ApplicationUpdateUtility.processError(errorFile, message, e, true);
		}
		
	/**
	*	Logs the error with the method it occurred in and shows it to the user.
	*
	*	@param message		The message to display.
	*
	*	@param method		The name of the method the error occurred in.
	**/
	public void processError(String message, String method)
		{
		ApplicationUpdateUtility.processError(errorFile, message, method, true);
		}
	}
