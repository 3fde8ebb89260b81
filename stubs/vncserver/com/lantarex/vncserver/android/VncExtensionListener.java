// Stand-in for the VNC server SDK's extension callbacks (the maker's SDK can't be had).
package com.lantarex.vncserver.android;

public interface VncExtensionListener
{
	void extensionEnabled(VncServer aServer, VncExtension aExtension, boolean aIsEnabled);

	void extensionMessageReceived(VncServer aServer, VncExtension aExtension, byte[] aPayload, int aOffset, int aLength);
}
