// Stand-in for the VNC server SDK's exception (the maker's SDK can't be had): a checked error with its code.
package com.lantarex.vncserver.core;

public class VncException extends Exception
{
	public final int errorCode;

	public VncException(String aMessage, int aErrorCode)
	{
		super(aMessage);
		errorCode = aErrorCode;
	}
}
