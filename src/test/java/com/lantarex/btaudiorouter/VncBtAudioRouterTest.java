/*
 * Drives VncBtAudioRouter end to end: each test sends viewer requests through VncServer and reads
 * the replies, and plays the phone by changing Robolectric shadows of the adapter, the devices and
 * the A2DP and headset proxies. Before every test, start() bonds the headset, registers the router
 * and enables the extension, so each request reaches the router. Steps that wait, such as the
 * connect outcome check or pairing, finish only when the main looper runs through passSeconds or
 * broadcast. A reply that is not yet sent makes ask return null, and it is read later with
 * reply().
 */
package com.lantarex.btaudiorouter;

import static com.lantarex.btaudiorouter.RouterExample.EXTENSION;
import static com.lantarex.btaudiorouter.RouterExample.HEADSET;
import static com.lantarex.btaudiorouter.RouterExample.request;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.lantarex.vncserver.android.VncServer;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

// Tests act as the viewer, through VncBtAudioRouter and the stand-in VncServer, and as the phone
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowA2dpService.class)
public class VncBtAudioRouterTest
{
	private final Context context = RuntimeEnvironment.getApplication();
	private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	private final BluetoothA2dp a2dpService = Shadow.newInstanceOf(BluetoothA2dp.class);
	private final BluetoothHeadset headsetService = Shadow.newInstanceOf(BluetoothHeadset.class);
	private final VncServer server = new VncServer();
	private VncBtAudioRouter router;
	private BluetoothDevice headset;

	@Before
	public void start() throws Exception
	{
		headset = RouterExample.phoneWithBondedHeadset(HEADSET, a2dpService, headsetService);
		router = new VncBtAudioRouter(context);
		router.register(server);
		server.viewerEnableExtension(EXTENSION, true);
	}

	// Sends a request and returns the one reply, or null when none came
	private byte[] ask(byte[] aRequest) throws Exception
	{
		server.viewerSendMessage(EXTENSION, aRequest);
		return reply();
	}

	private byte[] reply()
	{
		List<byte[]> lReceived = server.viewerTakeReceived();
		// At most one reply may come per step, so a second one fails the test rather than being
		// lost.
		assertTrue(lReceived.size() <= 1);
		return lReceived.isEmpty() ? null : lReceived.get(0);
	}

	private static int type(byte[] aReply)
	{
		return ByteBuffer.wrap(aReply).getInt(2);
	}

	private static int connectFlags(byte[] aReply)
	{
		// A connect reply carries its flags right after the status byte at offset 10.
		return ByteBuffer.wrap(aReply).getInt(11);
	}

	private void passSeconds(int aSeconds)
	{
		// idleFor runs the main-looper tasks that fall due within the given time, so
		// passSeconds(0) runs only those already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(aSeconds));
	}

	private void broadcast(Intent aIntent)
	{
		context.sendBroadcast(aIntent);
		// Receivers run on the main looper, so idle() delivers the broadcast before the test goes
		// on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void connectBoth()
	{
		shadowOf(headsetService).addConnectedDevice(headset);
		shadowOf(a2dpService).addDevice(headset, BluetoothProfile.STATE_CONNECTED);
	}

	private void assertNoProfileHolds(BluetoothDevice aDevice)
	{
		assertFalse(headsetService.getConnectedDevices().contains(aDevice));
		assertFalse(a2dpService.getConnectedDevices().contains(aDevice));
	}

	@Test
	public void registeredExtensionAnswersStatus() throws Exception
	{
		byte[] lReply = ask(request(4, ""));
		assertEquals(4, type(lReply));
		assertEquals(6, ByteBuffer.wrap(lReply).getInt(10));
	}

	@Test
	public void connectionStatus() throws Exception
	{
		// Only the headset profile holds the device here, and the flags field reads 2.
		shadowOf(headsetService).addConnectedDevice(headset);
		byte[] lReply = ask(request(1, HEADSET));
		assertEquals(1, type(lReply));
		assertEquals(0, lReply[10]);
		assertEquals(1, lReply[11]);
		assertEquals(10, lReply[12]);
		assertEquals(2, ByteBuffer.wrap(lReply).getInt(18));
		assertEquals(HEADSET, new String(lReply, 22, 17));

		// An address short of the full colon form gets status 6, as does the dashed one in
		// malformedMessages.
		assertEquals(6, ask(request(1, "00:11:22"))[10]);

		// With Bluetooth off, the status request still succeeds but reports enabled 0 and a
		// different bond byte.
		shadowOf(adapter).setEnabled(false);
		lReply = ask(request(1, HEADSET));
		assertEquals(0, lReply[10]);
		assertEquals(0, lReply[11]);
		assertEquals(12, lReply[12]);
	}

	@Test
	public void connectReportsBothProfilesAfterOutcomeCheck() throws Exception
	{
		// No reply comes at first; only after 7 seconds on the looper does the result arrive, with
		// both proxies holding the headset.
		assertEquals(null, ask(request(2, HEADSET, 6, "0000")));
		passSeconds(7);
		byte[] lReply = reply();
		assertEquals(2, type(lReply));
		assertEquals(0, lReply[10]);
		assertEquals(6, connectFlags(lReply));
		assertTrue(headsetService.getConnectedDevices().contains(headset));
		assertTrue(a2dpService.getConnectedDevices().contains(headset));

		// The headset is already connected on both profiles, so a repeat connect replies at once.
		lReply = ask(request(2, HEADSET, 6, "0000"));
		assertEquals(0, lReply[10]);
		assertEquals(6, connectFlags(lReply));
	}

	@Test
	public void pairing() throws Exception
	{
		String lAddress = "00:11:22:33:44:66";
		// Until setCreatedBond(true), Robolectric's createBond returns false for this device, and
		// the connect then fails with status 9 once the looper runs.
		assertEquals(null, ask(request(2, lAddress, 6, "1234")));
		passSeconds(0);
		assertEquals(9, reply()[10]);

		BluetoothDevice lDevice = adapter.getRemoteDevice(lAddress);
		shadowOf(lDevice).setCreatedBond(true);
		ask(request(2, lAddress, 6, "1234"));
		passSeconds(0);
		// A pairing request of the PIN variant is answered with the PIN from the connect request.
		broadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST).putExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, 0));
		assertArrayEquals("1234".getBytes(), shadowOf(lDevice).getPin());
		shadowOf(lDevice).setBondState(BluetoothDevice.BOND_BONDED);
		// Once the bond state change arrives, the connect goes on and succeeds 7 seconds later.
		broadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
		passSeconds(7);
		byte[] lReply = reply();
		assertEquals(0, lReply[10]);
		assertEquals(6, connectFlags(lReply));

		lDevice = adapter.getRemoteDevice("00:11:22:33:44:77");
		shadowOf(lDevice).setCreatedBond(true);
		ask(request(2, lDevice.getAddress(), 6, "1234"));
		passSeconds(0);
		shadowOf(lDevice).setBondState(BluetoothDevice.BOND_NONE);
		// A failed bond ends the connect with status 3 at once, with no wait on the looper.
		broadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_REASON, 1));
		assertEquals(3, reply()[10]);
	}

	@Test
	public void connectEnablesBluetoothAndGoesOnWhenItIsOn() throws Exception
	{
		shadowOf(adapter).setEnabled(false);
		// The connect turns Bluetooth on and holds its reply until the state-change broadcast, and
		// then until the 7-second check.
		assertEquals(null, ask(request(2, HEADSET, 6, "0000")));
		assertTrue(adapter.isEnabled());
		broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
		passSeconds(7);
		byte[] lReply = reply();
		assertEquals(0, lReply[10]);
		assertEquals(6, connectFlags(lReply));

		// The headset's profiles are already back when Bluetooth comes on: success at once
		shadowOf(adapter).setEnabled(false);
		ask(request(2, HEADSET, 6, "0000"));
		broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
		lReply = reply();
		assertEquals(0, lReply[10]);
		assertEquals(6, connectFlags(lReply));
	}

	@Test
	public void disconnectReleasesBothProfiles() throws Exception
	{
		connectBoth();
		// Disconnect answers at once, and both proxies drop the headset.
		byte[] lReply = ask(request(3, HEADSET));
		assertEquals(3, type(lReply));
		assertEquals(0, lReply[10]);
		assertNoProfileHolds(headset);
	}

	@Test
	public void disconnectFromLastBtDevice() throws Exception
	{
		connectBoth();
		// A successful connect comes first, so the router has a last device to disconnect from.
		assertEquals(0, ask(request(2, HEADSET, 6, "0000"))[10]);
		router.disconnectFromLastBtDevice();
		assertNoProfileHolds(headset);
	}

	@Test
	public void disconnectedReleasesProxiesAndDisabledExtensionIsSilent() throws Exception
	{
		// The proxy is active from setup on, and disconnected() releases both proxies.
		assertTrue(shadowOf(adapter).hasActiveProfileProxy(BluetoothProfile.A2DP));
		router.disconnected();
		assertFalse(shadowOf(adapter).hasActiveProfileProxy(BluetoothProfile.A2DP));
		assertFalse(shadowOf(adapter).hasActiveProfileProxy(BluetoothProfile.HEADSET));

		// Once the viewer disables the extension, requests get no reply at all.
		server.viewerEnableExtension(EXTENSION, false);
		assertEquals(null, ask(request(4, "")));
	}

	@Test
	public void malformedMessages() throws Exception
	{
		// An unknown type gets back the bare 10-byte header with the same type.
		byte[] lReply = ask(request(0x1FF, ""));
		assertEquals(10, lReply.length);
		assertEquals(0x1FF, type(lReply));

		// A message shorter than the 10-byte header gets no reply.
		assertEquals(null, ask(new byte[9]));

		// A connect without flags and PIN still gets the full 15-byte connect reply: the header,
		// status 0xFF and 4 flag bytes.
		lReply = ask(request(2, HEADSET));
		assertEquals(15, lReply.length);
		assertEquals((byte)0xFF, lReply[10]);

		assertEquals(5, ask(request(2, HEADSET, 0, "0000"))[10]);
		assertEquals(6, ask(request(2, "00-11-22-33-44-55", 6, "0000"))[10]);
	}
}
