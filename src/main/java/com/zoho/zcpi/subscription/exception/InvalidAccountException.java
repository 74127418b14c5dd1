/*
 * Checked exception whose constructor only passes its message to Exception.
 */
package com.zoho.zcpi.subscription.exception;

public class InvalidAccountException extends Exception
{
	public InvalidAccountException(String s)
	{
		super(s);
	}
}
