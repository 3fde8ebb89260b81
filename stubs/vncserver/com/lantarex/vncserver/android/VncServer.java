// Stand-in for the VNC server SDK's server (the maker's SDK can't be had): it keeps each extension
// registered under its name and relays messages between it and a connected viewer. The viewer's side
// (enable, send, take what arrived) is here as a real server relays a viewer's traffic.
package com.lantarex.vncserver.android;

import com.lantarex.vncserver.core.VncException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VncServer
{
	public static final int ERROR_ALREADY_REGISTERED = 1;
	public static final int ERROR_NOT_REGISTERED = 2;

	private final Map<String, VncExtension> extensions = new HashMap<String, VncExtension>();
	private final List<byte[]> viewerReceived = new ArrayList<byte[]>();

	public VncExtension registerExtension(String aName, VncExtensionListener aListener) throws VncException
	{
		if (extensions.containsKey(aName))
			throw new VncException("Extension already registered: " + aName, ERROR_ALREADY_REGISTERED);
		VncExtension lExtension = new VncExtension(aName, aListener);
		extensions.put(aName, lExtension);
		return lExtension;
	}

	public void sendExtensionMessage(VncExtension aExtension, byte[] aPayload, int aOffset, int aLength) throws VncException
	{
		if (aExtension == null || extensions.get(aExtension.name) != aExtension)
			throw new VncException("Extension not registered", ERROR_NOT_REGISTERED);
		viewerReceived.add(Arrays.copyOfRange(aPayload, aOffset, aOffset + aLength));
	}

	// The viewer's side

	public void viewerEnableExtension(String aName, boolean aIsEnabled) throws VncException
	{
		VncExtension lExtension = registered(aName);
		lExtension.listener.extensionEnabled(this, lExtension, aIsEnabled);
	}

	public void viewerSendMessage(String aName, byte[] aPayload) throws VncException
	{
		VncExtension lExtension = registered(aName);
		lExtension.listener.extensionMessageReceived(this, lExtension, aPayload, 0, aPayload.length);
	}

	// Returns the messages the viewer has received since the last call
	public List<byte[]> viewerTakeReceived()
	{
		List<byte[]> lReceived = new ArrayList<byte[]>(viewerReceived);
		viewerReceived.clear();
		return lReceived;
	}

	private VncExtension registered(String aName) throws VncException
	{
		VncExtension lExtension = extensions.get(aName);
		if (lExtension == null)
			throw new VncException("Extension not registered: " + aName, ERROR_NOT_REGISTERED);
		return lExtension;
	}
}
