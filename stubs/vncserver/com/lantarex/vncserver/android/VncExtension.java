// Stand-in for the VNC server SDK's extension handle (the maker's SDK can't be had):
// what the server hands an extension at registration and takes back in every call.
package com.lantarex.vncserver.android;

public class VncExtension
{
	final String name;
	final VncExtensionListener listener;

	VncExtension(String aName, VncExtensionListener aListener)
	{
		name = aName;
		listener = aListener;
	}
}
