// Stand-in for the phone's A2DP service: a Robolectric shadow of BluetoothA2dp whose connect and
// disconnect change the device's connection state, where the real ones find no Bluetooth service.
package com.lantarex.btaudiorouter;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothA2dp;

@Implements(BluetoothA2dp.class)
public class ShadowA2dpService extends ShadowBluetoothA2dp
{
	@Implementation
	protected boolean connect(BluetoothDevice aDevice)
	{
		if (getConnectedDevices().contains(aDevice))
			return false;
		// This marks the device connected at once, unlike Android, where connect only starts an
		// asynchronous connection.
		addDevice(aDevice, BluetoothProfile.STATE_CONNECTED);
		return true;
	}

	@Implementation
	protected boolean disconnect(BluetoothDevice aDevice)
	{
		if (!getConnectedDevices().contains(aDevice))
			return false;
		removeDevice(aDevice);
		return true;
	}
}
