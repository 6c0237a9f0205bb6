package com.renvator.apimyjoxko;

import androidx.annotation.NonNull;

import com.renvator.apimyjoxko.apiobjects.Status;

/**
 * The class used to generate an exception related to the API.
 */
public class APIExceptions extends Exception
{
	private final Status status;
	
	public APIExceptions(@NonNull final Status status)
	{
		// Message reads as server message then code, e.g. "Invalid code (447)".
		super(status.getMessage() + " (" + status.getCode() + ")");
		this.status = status;
	}
	
	public APIExceptions(@NonNull final String message)
	{
		super(message);
		// The raw server text is both the exception message and the source of the Status.
		this.status = new Status(message);
	}
	
	/**
	 * Returns the error code returned by the server.
	 *
	 * @return the error code
	 */
	public int getAPICode()
	{
		return this.status.getCode();
	}
	
	/**
	 * Returns the error message returned by the server.
	 *
	 * @return the error message
	 */
	@NonNull
	public String getAPIMessage()
	{
		return this.status.getMessage();
	}
	
	/**
	 * Returns the object containing the information returned by the server.
	 *
	 * @return the Status object
	 */
	@NonNull
	public Status getAPIStatus()
	{
		// Both constructors assign status, so this branch is reached only if status is null.
		if (this.status == null)
			return (new Status("erreur inconnue"));
		return this.status;
	}
	
}
