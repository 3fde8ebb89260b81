// The example: plays the VNC server app, its viewer and the phone around VncBtAudioRouter, and prints
// what the viewer receives. Runs under Robolectric: mvn -q test -Dtest=RouterExample
package com.lantarex.btaudiorouter;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.os.Looper;

import com.lantarex.vncserver.android.VncServer;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/**
 * ShadowA2dpService makes the A2DP proxy's connect and disconnect change its list of connected
 * devices during the run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowA2dpService.class)
public class RouterExample
{
	/**
	 * VncServer finds the router's extension by this name and throws VncException when nothing is
	 * registered under it.
	 */
	static final String EXTENSION = "com.lantarex.bluetooth.audio";
	static final String HEADSET = "00:11:22:33:44:55";

	// A viewer's request: 10-byte header (sequence 1.1, big-endian type, 4 reserved), then the fields
	static byte[] request(int aType, String anAddress, int aFlags, String aPin)
	{
		byte[] lAddress = anAddress.getBytes(StandardCharsets.US_ASCII);
		byte[] lPin = aPin == null ? new byte[0] : aPin.getBytes(StandardCharsets.US_ASCII);
		// Size trace: request(2, HEADSET, 6, "0000") is 10 + 17 + 4 + 4 = 35 bytes, while
		// request(4, "") is the bare 10-byte header.
		ByteBuffer lBuffer = ByteBuffer.allocate(10 + lAddress.length + (aPin == null ? 0 : 4) + lPin.length);
		// ByteBuffer is big-endian by default, and the address goes in with no length prefix or
		// terminator.
		lBuffer.put((byte)1).put((byte)1).putInt(aType).putInt(0).put(lAddress);
		// Without a PIN, aFlags is dropped as well and the message ends right after the address.
		if (aPin != null)
			lBuffer.putInt(aFlags).put(lPin);
		return lBuffer.array();
	}

	static byte[] request(int aType, String anAddress)
	{
		// A connect sent this way lacks both flags and PIN, which is the case the tests expect
		// status 0xFF for.
		return request(aType, anAddress, 0, null);
	}

	// The phone: Bluetooth on, the headset bonded, the A2DP and headset services offered
	static BluetoothDevice phoneWithBondedHeadset(String anAddress, BluetoothA2dp aA2dp, BluetoothHeadset aHeadset)
	{
		BluetoothAdapter lAdapter = BluetoothAdapter.getDefaultAdapter();
		ShadowBluetoothAdapter lPhone = shadowOf(lAdapter);
		lPhone.setEnabled(true);
		BluetoothDevice lHeadset = lAdapter.getRemoteDevice(anAddress);
		// Robolectric keeps the device's bond state and the adapter's bonded set apart, so both
		// are set.
		shadowOf(lHeadset).setBondState(BluetoothDevice.BOND_BONDED);
		lPhone.setBondedDevices(Collections.singleton(lHeadset));
		// A later getProfileProxy for A2DP or HEADSET hands back these same objects.
		lPhone.setProfileProxy(BluetoothProfile.A2DP, aA2dp);
		lPhone.setProfileProxy(BluetoothProfile.HEADSET, aHeadset);
		return lHeadset;
	}

	private static void print(VncServer aServer)
	{
		// viewerTakeReceived empties the list, so each print shows only the replies since the last
		// one.
		for (byte[] lReply : aServer.viewerTakeReceived()) {
			ByteBuffer lBuffer = ByteBuffer.wrap(lReply);
			int lType = lBuffer.getInt(2);
			String lLine = "reply type " + lType;
			// Bytes 13 to 16 of a status reply are not printed, and a reply of any other type
			// prints only its type.
			if (lType == 1)
				lLine += ": status " + lReply[10] + ", enabled " + lReply[11] + ", bond " + lReply[12]
					+ ", connections status " + lReply[17] + ", flags " + lBuffer.getInt(18) + ", address " + text(lReply, 22);
			else if (lType == 2)
				lLine += ": status " + lReply[10] + ", flags " + lBuffer.getInt(11) + ", address " + text(lReply, 15);
			else if (lType == 3)
				lLine += ": status " + lReply[10] + ", address " + text(lReply, 11);
			else if (lType == 4)
				lLine += ": status " + lBuffer.getInt(10);
			System.out.println(lLine);
		}
	}

	private static String text(byte[] aReply, int aOffset)
	{
		// The address is the last field, so it runs to the end of the reply.
		return new String(aReply, aOffset, aReply.length - aOffset, StandardCharsets.US_ASCII);
	}

	@Test
	public void run() throws Exception
	{
		phoneWithBondedHeadset(HEADSET, Shadow.newInstanceOf(BluetoothA2dp.class), Shadow.newInstanceOf(BluetoothHeadset.class));

		VncServer lServer = new VncServer();
		VncBtAudioRouter lRouter = new VncBtAudioRouter(RuntimeEnvironment.getApplication());
		// This must come before viewerEnableExtension, which throws for a name that is not
		// registered.
		lRouter.register(lServer);
		System.out.println("BT Audio Router " + lRouter.version());

		lServer.viewerEnableExtension(EXTENSION, true);
		lServer.viewerSendMessage(EXTENSION, request(4, ""));
		lServer.viewerSendMessage(EXTENSION, request(1, HEADSET));
		print(lServer);
		System.out.println("connect with HFP and A2DP, PIN 0000");
		lServer.viewerSendMessage(EXTENSION, request(2, HEADSET, 6, "0000"));
		// The connect reply is held back, and running the main looper for 7 seconds lets it
		// arrive, so the next print shows it ahead of the status reply.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
		lServer.viewerSendMessage(EXTENSION, request(1, HEADSET));
		print(lServer);
		System.out.println("disconnect");
		lServer.viewerSendMessage(EXTENSION, request(3, HEADSET));
		lServer.viewerSendMessage(EXTENSION, request(1, HEADSET));
		print(lServer);
		lRouter.disconnectFromLastBtDevice();
		// This releases the A2DP and headset proxies, as the tests check, so it comes after the
		// last disconnect.
		lRouter.disconnected();
		System.out.println("server app: disconnected from the last device and released the profiles");
	}
}
