/*
 * Routes Bluetooth audio for a VNC server extension. It parses binary client requests to connect,
 * disconnect or report on a remote device's headset (HFP) and A2DP profiles, and answers with
 * replies that share a 10-byte header. Profile work goes through one of two ProfileConnector
 * implementations chosen in the constructor: a legacy one that builds BluetoothA2dp and
 * BluetoothHeadset directly, and one that gets profile proxies asynchronously through a reflective
 * ServiceListener whose callbacks land in invoke. A connect request can pass through several
 * asynchronous stages: enabling the adapter, bonding, PIN entry, connecting and a delayed outcome
 * check. These stages are linked by the pending address, PIN and flag fields, the Handler, and
 * this object acting as a BroadcastReceiver. register must run first so the adapter is known, and
 * extensionEnabled(true) must run before profiles are connected and replies are sent.
 */
package com.lantarex.btaudiorouter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.lantarex.vncserver.android.VncExtension;
import com.lantarex.vncserver.android.VncExtensionListener;
import com.lantarex.vncserver.android.VncServer;
import com.lantarex.vncserver.core.VncException;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One instance serves as the extension listener, the receiver for adapter, bond and pairing
 * broadcasts, and the handler behind the ServiceListener proxy, so all of these callbacks read and
 * write the same fields.
 */
public class BluetoothAudioExtension extends BroadcastReceiver implements VncExtensionListener, InvocationHandler
{
	/**
	 * Hides which Bluetooth API generation is in use. Connection bits are 2 for HFP and 4 for
	 * A2DP. getConnectionState writes these bits into element 0 of the array and returns 0, or
	 * returns 2 when a reflective call failed.
	 */
	private static interface ProfileConnector {
		public void disconnectProfiles();
		public void connectProfiles();
		public void connectHeadset(BluetoothDevice device);
		public void connectA2dp(BluetoothDevice device);
		public boolean disconnectHeadset(BluetoothDevice device);
		public boolean disconnectA2dp(BluetoothDevice device);
		public byte getConnectionState(String anAddress, int[] connectionState);
		public void resumeA2dpDevice(String anAddress);
	}
	
	/**
	 * Works on BluetoothA2dp and BluetoothHeadset objects built directly and kept in the outer
	 * a2dpProxy and headsetProxy fields, calling their sink- and headset-specific methods by name
	 * through reflection.
	 */
	private class LegacyProfileConnector implements ProfileConnector {
	    public void disconnectProfiles() {
			try {
	            // Only the headset object is closed; the A2DP object is simply dropped.
	            if (headsetProxy != null)
	            	headsetClass.getMethod("close", (Class[]) null).invoke(headsetProxy, (Object[]) null);
	            // If close throws, control jumps to a catch and both references stay set.
	            a2dpProxy = null;
	            headsetProxy = null;
	        }
	        catch (NoSuchMethodException e) {
				// API not available
	        	LOG.severe("Unable to disconnect from profiles - missing API");
	        }
	        catch (SecurityException e) {
				// Insufficient clearance
	        	LOG.severe("Unable to disconnect from profiles - missing security Clearance");
	        }
	        catch (InvocationTargetException e) {
				// Exception from API
	        	LOG.severe("Unable to disconnect from profiles - Illegal Access");
	        }
	        catch (IllegalAccessException e) {
				// Exception from API
	        	LOG.severe("Unable to disconnect from profiles - Illegal Access");
	        }	    	
	    }
	    
	    public void connectProfiles() {
	       	// Connect to A2DP profile proxy
	        try {
	            @SuppressWarnings("rawtypes")
				Constructor[] constructors = a2dpClass.getConstructors();
				// Scans the public constructors for the first one taking a single Context
				// parameter.
				for (int i = 0; i < constructors.length; i++) {
	            	@SuppressWarnings("rawtypes")
					Class[] parameterTypes = constructors[i].getParameterTypes();
	            	if ((parameterTypes.length == 1) && (parameterTypes[0].getName().compareTo("android.content.Context") == 0)) {
	            		// If no constructor matches, a2dpProxy stays null and every later A2DP
	            		// operation is skipped or reports false.
	            		a2dpProxy = constructors[i].newInstance(context);
	            		break;
				}
	        }
	        }
	        catch (InstantiationException e) {
	         	// Can't instantiate it
	         	LOG.severe("Can't instantiate the A2DP profile - missing API");
	        }
	        catch (SecurityException e) {
	         	// Insufficient clearance
	         	LOG.severe("Can't instantiate the A2DP profile - missing security Clearance");
	        }
	        catch (InvocationTargetException e) {
	         	// Exception from API
	         	LOG.severe("Can't instantiate the A2DP profile - Illegal Access");
	        }
	        catch (IllegalAccessException e) {
	         	// Exception from API
	        	LOG.severe("Can't instantiate the A2DP profile - Illegal Access");
	        }
	        // Connect to Headset proxy
	        try {
	            @SuppressWarnings("rawtypes")
				Constructor[] constructors = headsetClass.getConstructors();
				for (int i = 0; i < constructors.length; i++) {
	            	@SuppressWarnings("rawtypes")
					Class[] parameterTypes = constructors[i].getParameterTypes();
	            	// Matches a two-parameter constructor whose first parameter is Context and
	            	// whose second has a type name ending in ServiceListener.
	            	if (    (parameterTypes.length == 2) &&
	            			(parameterTypes[0].getName().compareTo("android.content.Context") == 0) &&
	            			(parameterTypes[1].getName().endsWith("ServiceListener"))
	            	   ) {
	            	    // A null listener is passed, and the object is used as soon as it is
	            	    // constructed.
	            	    headsetProxy = constructors[i].newInstance(context, null);
	            	    break;
	            		}
	                }
	        }
	        catch (InstantiationException e) {
	         	// Can't instantiate it
	        	LOG.severe("Can't instantiate the headset profile - missing API");
	        }
	        catch (SecurityException e) {
	         	// Insufficient clearance
	        	LOG.severe("Can't instantiate the Headset profile - missing security Clearance");
	        }
	        catch (InvocationTargetException e) {
	         	// Exception from API
	        	LOG.severe("Can't instantiate the Headset profile - Illegal Access");
	        }
	        catch (IllegalAccessException e) {
	         	// Exception from API
	        	LOG.severe("Can't instantiate the Headset profile - Illegal Access");
	        }
	    }

	    public void connectHeadset(BluetoothDevice device) {
	    	BluetoothDevice currentHeadset;
	 		if (headsetProxy != null) {
	 	        try {
					// getCurrentHeadset yields at most one device, or null when there is none.
					currentHeadset = (BluetoothDevice)headsetClass.getMethod("getCurrentHeadset", (Class[]) null).invoke(headsetProxy, (Object[]) null);
					// When the current headset already has the requested address, it is
					// disconnected before the connect below.
					if (currentHeadset != null && 0 == currentHeadset.getAddress().compareTo(device.getAddress())) {
				        headsetClass.getMethod("disconnectHeadset", bluetoothDeviceClass).invoke(headsetProxy, currentHeadset);
					}
			        // This runs whenever a headset object exists, whatever the check above found.
			        headsetClass.getMethod("connectHeadset", bluetoothDeviceClass).invoke(headsetProxy, device);
		        }
		        catch (NoSuchMethodException e) {
					// API not available
					LOG.severe("Unable to connect using HFP - missing API");
		        }
		        catch (SecurityException e) {
					// Insufficient clearance
					LOG.severe("Unable to connect using HFP - missing security Clearance");
		        }
		        catch (InvocationTargetException e) {
					// Exception from API
					LOG.severe("Unable to connect using HFP - Illegal Access");
		        }
		        catch (IllegalAccessException e) {
					// Exception from API
					LOG.severe("Unable to connect using HFP - Illegal Access");
		        }
			}
	    }

	    public void connectA2dp(BluetoothDevice device) {
			if (a2dpProxy != null) {
	        	@SuppressWarnings("unchecked")
				Set<BluetoothDevice> devices;
				try {
					try {
						// The legacy API returns connected sinks as a Set.
						devices = (Set<BluetoothDevice>) a2dpClass.getMethod("getConnectedSinks", (Class[]) null).invoke(a2dpProxy, (Object[]) null);
						// Suspend any other connected sinks
						if (devices != null && !devices.isEmpty()) {
				            // Every connected sink is suspended, including the target if it is in
				            // the set. Failures in this inner block are only logged, and the
				            // connect below still goes ahead.
				            Method suspendSink = a2dpClass.getMethod("suspendSink", bluetoothDeviceClass);
				            for (BluetoothDevice device2 : devices)
			            	     suspendSink.invoke(a2dpProxy, device2);
						}
					}
					catch (NoSuchMethodException e) {
						// API not available
						LOG.severe("Unable to disconnect other sinks - missing API");
					}
					catch (SecurityException e) {
						// Insufficient clearance
						LOG.severe("Unable to disconnect other sinks - missing security Clearance");
					}
					catch (InvocationTargetException e) {
						// Exception from API
						LOG.severe("Unable to disconnect other sinks - Illegal Access");
					}
					catch (IllegalAccessException e) {
						// Exception from API
						LOG.severe("Unable to disconnect other sinks - Illegal Access");
					}
			        // If connectSink throws, resumeSink is skipped and the outer catch logs the
			        // failure.
			        a2dpClass.getMethod("connectSink", bluetoothDeviceClass).invoke(a2dpProxy, device);
			        a2dpClass.getMethod("resumeSink", bluetoothDeviceClass).invoke(a2dpProxy, device);
		        }
		        catch (NoSuchMethodException e) {
					// API not available
					LOG.severe("Unable to connect using A2DP - missing API");
		        }
		        catch (SecurityException e) {
					// Insufficient clearance
					LOG.severe("Unable to connect using A2DP - missing security Clearance");
		        }
		        catch (InvocationTargetException e) {
					// Exception from API
					LOG.severe("Unable to connect using A2DP - Illegal Access");
		        }
		        catch (IllegalAccessException e) {
					// Exception from API
					LOG.severe("Unable to connect using A2DP - Illegal Access");
		        }
			}
	    }
	    
	    public boolean disconnectHeadset(BluetoothDevice device) {
	    	if (headsetProxy != null) {
		        try {
					// Returns the API's own Boolean result. False comes back whenever the headset
					// object is missing or the reflective call fails.
					if (!(Boolean)headsetClass.getMethod("disconnectHeadset", bluetoothDeviceClass).invoke(headsetProxy, device))
						return false;
					return true;
		        }
		        catch (NoSuchMethodException e) {
					// API not available
					LOG.severe("Unable to disconnect from HFP - missing API");
					return false;
		        }
		        catch (SecurityException e) {
					// Insufficient clearance
					LOG.severe("Unable to disconnect from HFP - missing security Clearance");
					return false;
		        }
		        catch (InvocationTargetException e) {
					// Exception from API
					LOG.severe("Unable to disconnect from HFP - Illegal Access");
					return false;
		        }
		        catch (IllegalAccessException e) {
					// Exception from API
					LOG.severe("Unable to disconnect from HFP - Illegal Access");
					return false;
		        }
	    	}
	        return false;
	    }
	    
	    public boolean disconnectA2dp(BluetoothDevice device) {
			if (a2dpProxy != null) {
	            try {
                        // Same contract as disconnectHeadset, using disconnectSink on the A2DP
                        // object.
                        if (!(Boolean)a2dpClass.getMethod("disconnectSink", bluetoothDeviceClass).invoke(a2dpProxy, device))
					return false;
					return true;
	            }
	            catch (NoSuchMethodException e) {
	         		// API not available
	         		LOG.severe("Unable to disconnect from A2DP - missing API");
	         		return false;
	            }
	            catch (SecurityException e) {
	         		// Insufficient clearance
	         		LOG.severe("Unable to disconnect from A2DP - missing security Clearance");
	         		return false;
	            }
	            catch (InvocationTargetException e) {
	         		// Exception from API
	         		LOG.severe("Unable to disconnect from A2DP - Illegal Access");
	         		return false;
	            }
	            catch (IllegalAccessException e) {
	         		// Exception from API
	         		LOG.severe("Unable to disconnect from A2DP - Illegal Access");
	         		return false;
	            }
			}
	        return false;
	    }
	    
	    public byte getConnectionState(String anAddress, int[] connectionState) {
	    	byte status = 0;
			@SuppressWarnings("unchecked")
			Set<BluetoothDevice> devices;
	        // Cleared first so bits from an earlier query cannot leak into this result.
	        connectionState[0] = 0;
			try {
				if (a2dpProxy != null) {
					devices = (Set<BluetoothDevice>) a2dpClass.getMethod("getConnectedSinks", (Class[]) null).invoke(a2dpProxy, (Object[]) null);
					if (devices != null && !devices.isEmpty()) {
						// Sets bit 4 when any connected sink has exactly the given address string.
						for (BluetoothDevice device : devices)
						       	     if (0 == device.getAddress().compareTo(anAddress))
							     connectionState[0] |= 4;	// A2DP
					}
				}
				if (headsetProxy != null) {
					// The headset must match the address and also report STATE_CONNECTED, so a
					// device that is still connecting sets no bit.
					BluetoothDevice currentHeadset = (BluetoothDevice)headsetClass.getMethod("getCurrentHeadset", (Class[]) null).invoke(headsetProxy, (Object[]) null);
					// Only count the headset when its state is connected
					if (currentHeadset != null && 0 == currentHeadset.getAddress().compareTo(anAddress)
							&& ((Integer)headsetClass.getMethod("getState", bluetoothDeviceClass).invoke(headsetProxy, currentHeadset)).intValue() == BluetoothProfile.STATE_CONNECTED)
						connectionState[0] |= 2;	// HFP
				}
	 		}
	 		catch (NoSuchMethodException e) {
	 			// API not available
	 			LOG.severe("Unable to check existing connections - missing API");
	 			// Bits found before the failure stay set. For example, a matching sink sets 4,
	 			// then a failing headset lookup gives state 4 with status 2.
	 			status = 2;
	 		}
	 		catch (SecurityException e) {
	 			// Insufficient clearance
	 			LOG.severe("Unable to check existing connections - missing security Clearance");
	 			status = 2;
	 		}
	 		catch (InvocationTargetException e) {
	 			// Exception from API
	 			LOG.severe("Unable to check existing connections - Illegal Access");
	 			status = 2;
	 		}
	 		catch (IllegalAccessException e) {
	 			// Exception from API
	 			LOG.severe("Unable to check existing connections - Illegal Access");
	 			status = 2;
	 		}
	        return status;
	    }

	    public void resumeA2dpDevice(String anAddress) {
			@SuppressWarnings("unchecked")
			Set<BluetoothDevice> devices;
			if (a2dpProxy != null) {
				try {
					// Only connected sinks can be resumed; if the set is empty or null, nothing
					// happens.
					devices = (Set<BluetoothDevice>) a2dpClass.getMethod("getConnectedSinks", (Class[]) null).invoke(a2dpProxy, (Object[]) null);
					if (devices != null && !devices.isEmpty()) {
						// Compares against the outer pendingAddress field. The only caller passes
						// pendingAddress, so the argument and the compared value are the same.
						for (BluetoothDevice device2 : devices)
				            if (0 == device2.getAddress().compareTo(pendingAddress))
							a2dpClass.getMethod("resumeSink", bluetoothDeviceClass).invoke(a2dpProxy, device2);
					}
				}
				catch (NoSuchMethodException e) {
					// API not available
					LOG.severe("Unable to check connected sinks - missing API");
				}
				catch (SecurityException e) {
					// Insufficient clearance
					LOG.severe("Unable to check connected sinks - missing security Clearance");
				}
				catch (InvocationTargetException e) {
					// Exception from API
					LOG.severe("Unable to check connected sinks - Illegal Access");
				}
				catch (IllegalAccessException e) {
					// Exception from API
					LOG.severe("Unable to check connected sinks - Illegal Access");
				}
			}
	    }
	}
    
    /**
     * Uses the profile proxy API. Proxies arrive later through invoke, so until onServiceConnected
     * fires, every operation is skipped, returns false or reports no connections.
     */
    private class ProxyProfileConnector implements ProfileConnector {
       	private Object proxy = null;
	    ProxyProfileConnector() {
    		// Builds a dynamic ServiceListener whose callbacks all go to the outer invoke.
    		// serviceListenerClass must already be loaded, which the outer constructor does just
    		// before creating this object.
    		proxy = Proxy.newProxyInstance(BluetoothAudioExtension.class.getClassLoader(), new Class[] { serviceListenerClass }, BluetoothAudioExtension.this);
    	}
	    
        public void disconnectProfiles() {
   			try {
				// closeProfileProxy is looked up by name with an int profile and a
				// BluetoothProfile argument.
				Method closeProfileProxy = bluetoothAdapterClass.getMethod("closeProfileProxy", int.class, Class.forName("android.bluetooth.BluetoothProfile"));
				// The fields are not changed here; invoke sets them to null when
				// onServiceDisconnected is delivered.
				if (headsetProxy != null)
				    closeProfileProxy.invoke(bluetoothAdapter, BluetoothProfile.HEADSET, headsetProxy);
				if (a2dpProxy != null)
				    closeProfileProxy.invoke(bluetoothAdapter, BluetoothProfile.A2DP, a2dpProxy);
			} catch (ClassNotFoundException e) {
	        	LOG.severe("Unable to disconnect from profiles - missing API");
			} catch (NoSuchMethodException e) {
	        	LOG.severe("Unable to disconnect from profiles - missing API");
			} catch (SecurityException e) {
	        	LOG.severe("Unable to disconnect from profiles - missing security Clearance");
			} catch (IllegalAccessException e) {
	        	LOG.severe("Unable to disconnect from profiles - Illegal Access");
			} catch (InvocationTargetException e) {
	        	LOG.severe("Unable to disconnect from profiles - Illegal Access");
			}
   		
	    }
	    
	    public void connectProfiles() {
	    	// bluetoothAdapter is assigned in register, so calling this before register, or on a
	    	// device without an adapter, requests nothing.
	    	if (bluetoothAdapter == null) {
	         	LOG.severe("Failed to create bluetooth adapter, not attempting to connect");
	         	return;
	        }
	       	// Get the profile proxies for A2DP and headset
	       	try {
				// getProfileProxy takes the context, the listener and the profile number.
				Method getProfileProxy = bluetoothAdapterClass.getMethod("getProfileProxy", Class.forName("android.content.Context"), serviceListenerClass, int.class);
	       		// Both requests share one listener, and the calls return before the proxies exist.
	       		// invoke tells them apart by the profile argument.
	       		getProfileProxy.invoke(bluetoothAdapter, context, proxy, BluetoothProfile.A2DP);
	       		getProfileProxy.invoke(bluetoothAdapter, context, proxy, BluetoothProfile.HEADSET);
			} catch (ClassNotFoundException e) {
	        	LOG.severe("Unable to connect to profiles - missing API");
			} catch (NoSuchMethodException e) {
	        	LOG.severe("Unable to connect to profiles - missing API");
			} catch (SecurityException e) {
	        	LOG.severe("Unable to connect to profiles - missing security Clearance");
			} catch (InvocationTargetException e) {
	        	LOG.severe("Unable to connect to profiles - Illegal Access");
			} catch (IllegalAccessException e) {
	        	LOG.severe("Unable to connect to profiles - Illegal Access");
			}
	       	
	    }

	    public void connectHeadset(BluetoothDevice device) {
	 		if (headsetProxy != null) {
				try {
					@SuppressWarnings("unchecked")
					List<BluetoothDevice> devices = (List<BluetoothDevice>) headsetClass.getMethod("getConnectedDevices", (Class[]) null).invoke(headsetProxy, (Object[]) null);
					if (devices != null && !devices.isEmpty()) {
						// A device already connected with the requested address is disconnected
						// first.
						for (BluetoothDevice device2 : devices)
					       	     if (0 == device2.getAddress().compareTo(device.getAddress()))
					       		  headsetClass.getMethod("disconnect", bluetoothDeviceClass).invoke(headsetProxy, device2);
					}
					// connect is invoked whether or not a matching device was found above.
					headsetClass.getMethod("connect", bluetoothDeviceClass).invoke(headsetProxy, device);			     
		        }
				catch (NoSuchMethodException e) {
		        	LOG.severe("Unable to connect using HFP - missing API");
				}
		        catch (SecurityException e) {
		        	LOG.severe("Unable to connect using HFP - missing security Clearance");
		        }
		        catch (InvocationTargetException e) {
		        	LOG.severe("Unable to connect using HFP - Illegal Access");
		        }
		        catch (IllegalAccessException e) {
		        	LOG.severe("Unable to connect using HFP - Illegal Access");
		        }			
	        }
	    }

	    public void connectA2dp(BluetoothDevice device) {
			if (a2dpProxy != null) {
				try {
					@SuppressWarnings("unchecked")
					List<BluetoothDevice> devices = (List<BluetoothDevice>) a2dpClass.getMethod("getConnectedDevices", (Class[]) null).invoke(a2dpProxy, (Object[]) null);
					// Suspend any other connected sinks
					if (devices != null && !devices.isEmpty()) {
						// suspendSink is optional. Only NoSuchMethodException is tolerated here;
						// an InvocationTargetException from it reaches the outer catch, and
						// connect is then not attempted.
						try {
					            Method suspendSink = a2dpClass.getMethod("suspendSink", bluetoothDeviceClass);
					            for (BluetoothDevice device2 : devices)
					               suspendSink.invoke(a2dpProxy, device2);
		                } catch (NoSuchMethodException e) {
	                		// Optional API - continue without it
	                		LOG.info("Missing suspendSink API during A2DP connection. Continuing anyway.");
	                }
					}
					// connect is required; if it is missing, the outer catch logs a severe failure
					// and resumeSink is not tried.
					a2dpClass.getMethod("connect", bluetoothDeviceClass).invoke(a2dpProxy, device);
					try {
						// resumeSink is optional like suspendSink; its absence is only logged at
						// info level.
						a2dpClass.getMethod("resumeSink", bluetoothDeviceClass).invoke(a2dpProxy, device);
	                } catch (NoSuchMethodException e) {
	                		// Optional API - continue without it
	                		LOG.info("Missing resumeSink API during A2DP connection. Continuing anyway.");
	                }
				}
				catch (NoSuchMethodException e) {
		        	LOG.severe("Unable to connect using A2DP - missing API");
				}
		        catch (SecurityException e) {
		        	LOG.severe("Unable to connect using A2DP - missing security Clearance");
		        }
		        catch (InvocationTargetException e) {
		        	LOG.severe("Unable to connect using A2DP - Illegal Access");
		        }
		        catch (IllegalAccessException e) {
		        	LOG.severe("Unable to connect using A2DP - Illegal Access");
		        }			
	        }
	    }
	    
	    public boolean disconnectHeadset(BluetoothDevice device) {
	    	if (headsetProxy != null) {
		        try {
					// Returns the Boolean from the hidden disconnect method, or false when the
					// headset proxy is missing or reflection fails.
					if (!(Boolean)headsetClass.getMethod("disconnect", bluetoothDeviceClass).invoke(headsetProxy, device))
						return false;
					return true;
		        }
		        catch (NoSuchMethodException e) {
					// API not available
					LOG.severe("Unable to disconnect from HFP - missing API");
					return false;
		        }
		        catch (SecurityException e) {
					// Insufficient clearance
					LOG.severe("Unable to disconnect from HFP - missing security Clearance");
					return false;
		        }
		        catch (InvocationTargetException e) {
					// Exception from API
					LOG.severe("Unable to disconnect from HFP - Illegal Access");
					return false;
		        }
		        catch (IllegalAccessException e) {
					// Exception from API
					LOG.severe("Unable to disconnect from HFP - Illegal Access");
					return false;
		        }
	    	}
	        return false;
	    }
	    
	    public boolean disconnectA2dp(BluetoothDevice device) {
			if (a2dpProxy != null) {
	            try {
	                // Same contract as disconnectHeadset, applied to the A2DP proxy.
	                if (!(Boolean)a2dpClass.getMethod("disconnect", bluetoothDeviceClass).invoke(a2dpProxy, device))
					return false;
					return true;
	            }
	            catch (NoSuchMethodException e) {
	         		// API not available
	         		LOG.severe("Unable to disconnect from A2DP - missing API");
	         		return false;
	            }
	            catch (SecurityException e) {
	         		// Insufficient clearance
	         		LOG.severe("Unable to disconnect from A2DP - missing security Clearance");
	         		return false;
	            }
	            catch (InvocationTargetException e) {
	         		// Exception from API
	         		LOG.severe("Unable to disconnect from A2DP - Illegal Access");
	         		return false;
	            }
	            catch (IllegalAccessException e) {
	         		// Exception from API
	         		LOG.severe("Unable to disconnect from A2DP - Illegal Access");
	         		return false;
	            }
			}
	        return false;
	    }
	    
	    /**
	     * Same contract as the legacy version. Here the HFP bit is set for any device in the
	     * headset's connected list, with no separate state check.
	     */
	    public byte getConnectionState(String anAddress, int[] connectionState) {
	    	byte status = 0;
	        connectionState[0] = 0;
			try {
				if (a2dpProxy != null) {
					@SuppressWarnings("unchecked")
					List<BluetoothDevice> devices = (List<BluetoothDevice>) a2dpClass.getMethod("getConnectedDevices", (Class[]) null).invoke(a2dpProxy, (Object[]) null);
					if (devices != null && !devices.isEmpty()) {
						for (BluetoothDevice device : devices)
						       	     if (0 == device.getAddress().compareTo(anAddress))
							     connectionState[0] |= 4;	// A2DP
					}
				}
				if (headsetProxy != null) {
					@SuppressWarnings("unchecked")
					List<BluetoothDevice> devices = (List<BluetoothDevice>) headsetClass.getMethod("getConnectedDevices", (Class[]) null).invoke(headsetProxy, (Object[]) null);
					if (devices != null && !devices.isEmpty()) {
						for (BluetoothDevice device2 : devices)
						       	     if (0 == device2.getAddress().compareTo(anAddress))
							     connectionState[0] |= 2;	// HFP
					}
				}
	 		}
	 		catch (NoSuchMethodException e) {
	 			// API not available
	 			LOG.severe("Unable to check connections - missing API");
	 			status = 2;
	 		}
	 		catch (SecurityException e) {
	 			// Insufficient clearance
	 			LOG.severe("Unable to check connections - missing security Clearance");
	 			status = 2;
	 		}
	 		catch (InvocationTargetException e) {
	 			// Exception from API
	 			LOG.severe("Unable to check connections - Illegal Access");
	 			status = 2;
	 		}
	 		catch (IllegalAccessException e) {
	 			// Exception from API
	 			LOG.severe("Unable to check connections - Illegal Access");
	 			status = 2;
	 		}        
	        return status;
	    }

	    public void resumeA2dpDevice(String anAddress) {
			if (a2dpProxy != null) {
				try {
					@SuppressWarnings("unchecked")
					List<BluetoothDevice> devices = (List<BluetoothDevice>) a2dpClass.getMethod("getConnectedDevices", (Class[]) null).invoke(a2dpProxy, (Object[]) null);
					if (devices != null && !devices.isEmpty()) {
						for (BluetoothDevice device : devices)
						       	     if (0 == device.getAddress().compareTo(anAddress))
							         a2dpClass.getMethod("resumeSink", bluetoothDeviceClass).invoke(a2dpProxy, device);
					}
				}
				catch (NoSuchMethodException e) {
					// API not available
					LOG.severe("Unable to check sink - missing API");
				}
				catch (SecurityException e) {
					// Insufficient clearance
					LOG.severe("Unable to check sink - missing security Clearance");
				}
				catch (InvocationTargetException e) {
					// Exception from API
					LOG.severe("Unable to check sink - Illegal Access");
				}
				catch (IllegalAccessException e) {
					// Exception from API
					LOG.severe("Unable to check sink - Illegal Access");
				}
			}
	    }
	}
    
    /**
     * Receives every call made on the ServiceListener proxy. args[0] is the boxed profile number;
     * equals against the int constant autoboxes it, so the values are compared. Every call returns
     * null.
     */
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
    	if (method.getName().equals("onServiceConnected")) {
            // For onServiceConnected, args[1] is the profile proxy object that later operations
            // call through reflection.
            if (args[0].equals(BluetoothProfile.HEADSET))
            	headsetProxy = args[1];
            else if (args[0].equals(BluetoothProfile.A2DP))
            	a2dpProxy = args[1];
   		}
        else if (method.getName().equals("onServiceDisconnected")) {
   			// Dropping the reference makes later operations on that profile no-ops until it
   			// reconnects.
   			if (args[0].equals(BluetoothProfile.HEADSET))
   	          	headsetProxy = null;
            else if (args[0].equals(BluetoothProfile.A2DP))
            	a2dpProxy = null;
    	}
    	return null;
    }
	
	/**
	 * Set once in the constructor to one of the two implementations, and not replaced afterwards.
	 */
	private ProfileConnector profileConnector;	

	private static final Logger LOG = Logger.getLogger("com.lantarex.bluetooth.audio");
	/**
	 * server and extension are captured so replies can be sent later from runnables and broadcast
	 * callbacks.
	 */
	private VncServer server;
	private VncExtension extension;
	/**
	 * Echoed into byte 0 of every reply header. It changes only from incoming headers, and only
	 * downwards.
	 */
	private int sequenceMajor = 1;
	/**
	 * Echoed into byte 1 of every reply header.
	 */
	private int sequenceMinor = 1;
	/**
	 * Together with pendingPin and pendingFlags, this hands a connect request between asynchronous
	 * stages. An empty address means nothing is pending, and the stage that finishes or gives up
	 * clears all three.
	 */
	private String pendingAddress = "";
	private String pendingPin = "";
	private int pendingFlags = 0;
	private Context context;
	private BluetoothAdapter bluetoothAdapter;
	/**
	 * Gates sendMessage: while false, replies are dropped even though requests are still
	 * processed.
	 */
	private boolean enabled;
	/**
	 * Lets only the first connect reply go out per connect request.
	 */
	private boolean connectReplySent = false;
	
	/**
	 * Holds whatever profile object the active connector obtained; null means that profile is
	 * unavailable.
	 */
	private Object headsetProxy = null;
	private Object a2dpProxy = null;
	/**
	 * Address of the last connect request that passed validation; used only by disconnectLast.
	 */
	private String lastAddress;
	/**
	 * Created with the constructing thread's Looper, so the posted runnables run on that thread.
	 */
	private Handler handler = new Handler();
	
	/**
	 * Each of these class references stays null if Class.forName fails in the constructor.
	 */
	private Class<?> serviceListenerClass = null;
	private Class<?> bluetoothAdapterClass = null;
    private Class<?> a2dpClass = null;
    private Class<?> headsetClass = null;
    private Class<?> bluetoothDeviceClass = null;

    // Reads a big-endian 32-bit value
    private int readInt(byte[] aBuffer, int aOffset)
	{
	    // Assembles four big-endian bytes. For example, 00 00 00 02 gives 2, and FF FF FF FF gives
	    // -1.
	    return ((aBuffer[aOffset] & 0xFF) << 24) | ((aBuffer[aOffset+1] & 0xFF) << 16) |((aBuffer[aOffset+2] & 0xFF) << 8) | (aBuffer[aOffset+3] & 0xFF);
	}

	private static void writeInt(byte[] aBuffer, int aOffset, int aValue)
	{
	    // The inverse of readInt. For example, -1 writes FF FF FF FF and 6 writes 00 00 00 06.
	    aBuffer[aOffset    ] = (byte)((aValue >> 24) & 0xFF);
	    aBuffer[aOffset + 1] = (byte)((aValue >> 16) & 0xFF);
	    aBuffer[aOffset + 2] = (byte)((aValue >>  8) & 0xFF);
	    aBuffer[aOffset + 3] = (byte)( aValue        & 0xFF);
	}
	
	public BluetoothAudioExtension(Context aContext)
	{
	    context = aContext;
	    // Discover which ProfileConnector to use
	    try {
			serviceListenerClass = Class.forName("android.bluetooth.BluetoothProfile$ServiceListener");
			profileConnector = new ProxyProfileConnector();
			LOG.info("Bluetooth audio for IceCreamSandwich");
		} catch (ClassNotFoundException e) {
			profileConnector = new LegacyProfileConnector();
			LOG.info("Bluetooth audio for GingerBread");
		}
        try {
			// These lookups run after the connector is chosen; the connectors read these fields
			// only when their methods are called.
			bluetoothAdapterClass = Class.forName("android.bluetooth.BluetoothAdapter");
        } catch (ClassNotFoundException e) {
        	LOG.severe("BluetoothAdapter not available");
        }
        try {
			headsetClass = Class.forName("android.bluetooth.BluetoothHeadset");
        } catch (ClassNotFoundException e) {
        	LOG.severe("BluetoothHeadset not available");
        }
        try {
			a2dpClass = Class.forName("android.bluetooth.BluetoothA2dp");
        } catch (ClassNotFoundException e) {
        	LOG.severe("BluetoothA2dp not available");
        }
        try {
			bluetoothDeviceClass = Class.forName("android.bluetooth.BluetoothDevice");
        } catch (ClassNotFoundException e) {
        	LOG.severe("BluetoothDevice not available");
        }
	}
	
	public void register(VncServer aServer) throws VncException
	{
	    // Registers under the extension name so incoming messages for it reach
	    // extensionMessageReceived.
	    aServer.registerExtension("com.lantarex.bluetooth.audio", this);
        // Null on devices without Bluetooth. Later requests then answer with status 1 instead of
        // touching the adapter.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null)
        	LOG.info("Bluetooth audio registered successfully");
        else
        	LOG.info("Failed to register Bluetooth audio");
	}

	public void close()
	{
	    // Cancels any pending outcome check so no delayed connect reply follows a reset.
	    handler.removeCallbacks(outcomeCheckRunnable);
	    try {
	        // Android throws IllegalArgumentException when the receiver is not registered; that
	        // case is swallowed here.
	        context.unregisterReceiver(this);
	    }
	    catch (Exception e) {
	    }
        if (profileConnector != null)
            profileConnector.disconnectProfiles();
	}
	
	//
	// BEGIN VncExtensionListener implementation
	//
	
	public void extensionEnabled(VncServer aServer, VncExtension aExtension, boolean aIsEnabled)
	{
	    // Reset any previous state
	    close();
	    // Set after close, because close unregisters receivers and closes profiles before the new
	    // state takes effect.
	    enabled = aIsEnabled;
	    if (aIsEnabled) {
	    	LOG.info("BT Audio extension has been enabled");
	    	// With the proxy connector this only starts the requests; the profile proxies arrive
	    	// later through invoke.
	    	profileConnector.connectProfiles();
	    } else {
	    	LOG.info("BT Audio extension has been disabled");
	    }
	}

	/**
	 * Every message starts with a 10-byte header: sequence major, sequence minor, a big-endian
	 * message type at offset 2, then bytes 6 to 9, which are skipped. The body follows at offset
	 * 10.
	 */
	public void extensionMessageReceived(VncServer aServer, VncExtension aExtension, byte[] aPayload, int aOffset, int aLength)
	{
		int lOffset = aOffset;
		// Anything shorter than the header is dropped without a reply.
		if (aLength < 10) {
			LOG.severe("Message received with incomplete header");
			return;
		}
	    // Process message header
	    if (aPayload[lOffset] < sequenceMajor) {
	    	// New sequence
	    	sequenceMajor = aPayload[lOffset];
	    	// A lower major number starts a new sequence, and both values are adopted. For
	    	// example, current 1/1 and incoming 0/5 give 0/5. Header bytes are read signed, so
	    	// values of 0x80 and above compare as negative.
	    	sequenceMinor = aPayload[lOffset + 1];
	    } else {
	    	if (aPayload[lOffset] == sequenceMajor) {
		    	// Within the same major number, only a lower minor number is adopted; higher ones
		    	// leave the stored value unchanged.
		    	if (aPayload[lOffset + 1] < sequenceMinor)
		    		sequenceMinor = aPayload[lOffset + 1];
	    	}
	    }
	    // The type is read from offsets 2 to 5; offsets 6 to 9 are not interpreted.
	    int lMessageType = readInt(aPayload, lOffset + 2);
	    lOffset += 10;
	    switch (lMessageType) {
        // 31 is 10 header bytes plus a 17-character address plus 4 flag bytes.
        case 2:
        	// Connect request
           	if (aLength < 31) {
           		LOG.severe("'Connect' message doesn't have the right size");
           		// A 15-byte failure reply with status -1 at offset 10. It goes straight through
           		// sendMessage, so connectReplySent does not suppress it.
           		byte[] lReplyPayload = allocBuffer(15);
           		lReplyPayload[10] = -1;
           		sendMessage(aServer, aExtension, lReplyPayload, 15, lMessageType);		// Simple failure reply
           		break;
           	}
        	LOG.info("Connect message received");
        	// The address is taken as 17 bytes decoded with the platform default charset.
        	String lAddress = new String(aPayload, lOffset, 17);
        	// Reset so this request may produce exactly one connect reply.
        	connectReplySent = false;
        	lOffset += 17;
    		int lFlags = readInt(aPayload, lOffset);
    		lOffset += 4;
        	// The PIN is everything after byte 31 of the message. For example, aLength 35 gives a
        	// 4-character PIN, and aLength 31 gives an empty one.
        	String lPin = new String(aPayload, lOffset, aLength - (lOffset - aOffset));
		    connectDevice(aServer, aExtension, lAddress, lFlags, lPin);
           	break;
        case 3:
        	// Disconnect request
            if (aLength < 27) {
           		LOG.severe("'Disconnect' message doesn't have the right size");
           		byte[] lReplyPayload = allocBuffer(11);
           		lReplyPayload[10] = -1;
           		sendMessage(aServer, aExtension, lReplyPayload, 11, lMessageType);		// Simple failure reply
           		break;
           	}
        	LOG.info("Disconnect message received");
        	// lAddress is declared in the connect case but is in scope for the whole switch; it is
        	// assigned here before use.
        	lAddress = new String(aPayload, lOffset, 17);
		    disconnectDevice(aServer, aExtension, lAddress);
    		break;
        case 4:
        	// Answered with the fixed status reply built by sendStatus.
        	sendStatus(aServer, aExtension);
        	break;
        case 1:
        	// Client requesting connection status
        	LOG.info("Check connection message received");
        	// Takes every byte after the header as the address, so its length can differ from 17;
        	// the reply echoes at most 17 bytes.
        	lAddress = new String(aPayload, lOffset, aLength - 10);
        	sendConnectionStatus(aServer, aExtension, lAddress);
        	break;
        default:
        	// Not supported request
        	LOG.warning("Message recevied with unknown type");
        	// A header-only reply that echoes the unrecognised type back.
        	byte[] lReplyPayload = new byte[10];
        	sendMessage(aServer, aExtension, lReplyPayload, 10, lMessageType);
        	break;
	    }
	}
	
	//
	// END VncExtensionListener implementation
	//
	
	//
	// Private methods
	//
	
	private void sendMessage(VncServer aServer, VncExtension aExtension, byte[] aPayload, int aLength, int aMessageType)
	{
		// Dropped silently while the extension is disabled.
		if (!enabled)
			return;
       	try {
       		// Writes header bytes 0 to 6 in place, overwriting whatever the caller put there.
       		// Bytes 7 to 9 keep their allocated value.
       		aPayload[0] = (byte)(sequenceMajor & 0xFF);
       		aPayload[1] = (byte)(sequenceMinor & 0xFF);
       		writeInt(aPayload, 2, aMessageType);
			aPayload[6] = 0;
			// Sends the first aLength bytes, which must not exceed the buffer size.
			aServer.sendExtensionMessage(aExtension, aPayload, 0, aLength);
			LOG.info("Sent extension message of type " + aMessageType);
		} catch (VncException e) {
			LOG.log(Level.SEVERE, "Unable to send message of type " + aMessageType + ", error:" + e.errorCode, e);
		}
        	
	}
	
	private byte[] allocBuffer(int aLength)
	{
		byte[] lPayload = new byte[aLength];
		// Can the 'for' be removed with Java 6?
		for (int i = 10; i < aLength; i++)
			lPayload[i] = 0;
		return lPayload;		
	}
	
	// Disconnects the profiles connected to the given address
	private byte disconnectConnectedProfiles(String anAddress)
	{
		// Sort out what is disconnected
		byte status = 0;
		// Single-element array used as an out parameter for the connection bits.
		int[] connectionState = new int[1];
		try {
			status = queryConnections(anAddress, connectionState);
		} catch (IllegalArgumentException e) {
			// Illegal address
	        LOG.severe(String.format("Invalid Bluetooth address '%s'", anAddress));
	        // 6 is the same status used elsewhere for an invalid address.
	        return 6;
		}
		// Entered when any profile is connected, or when the query itself failed and the state is
		// unknown.
		if ((connectionState[0] != 0) || (status != 0)) {
			BluetoothDevice lDevice = bluetoothAdapter.getRemoteDevice(anAddress);
			int lDisconnected = 0;
			// Without the BluetoothDevice class the profiles cannot be driven, so 2 is returned.
			if (bluetoothDeviceClass == null)
				return 2;
			if ((connectionState[0] & 2) == 2) {
				if (profileConnector.disconnectHeadset(lDevice))
					lDisconnected |= 2;
			}
			if ((connectionState[0] & 4) == 4) {
				if (profileConnector.disconnectA2dp(lDevice))
					lDisconnected |= 4;
			}
			// Returns 2 unless every connected profile was disconnected. For example, state 6 with
			// only the headset disconnect succeeding gives 2 against 6, so 2 is returned. A failed
			// query with state 0 gives 0 against 0, so 0 is returned.
			if (lDisconnected != connectionState[0])
				return 2;
		}
		return 0;
	}
	
	/**
	 * Builds the type 1 reply. Offset 10 holds the status, 11 the adapter-enabled flag, 12 a bond
	 * marker, 13 to 16 a bond value, 17 the query status, 18 to 21 the connection bits, and from
	 * 22 the echoed address.
	 */
	private void sendConnectionStatus(VncServer aServer, VncExtension aExtension, String anAddress)
	{
		byte[] lAddressField = null;
		int lAddressLen = anAddress.length();
		// At most 17 address bytes are echoed, whatever length was received.
		if (lAddressLen > 17)
			lAddressLen = 17;
		// 22 is 10 header bytes plus 1+1+1+4+1+4 body bytes.
		int lMessageLength = 22;		// Header, reported status, bond status, A2DP and headset status
		if (lAddressLen > 0) {
			lMessageLength += lAddressLen;
			// Only lAddressLen bytes of this encoding are copied below.
			lAddressField = anAddress.getBytes();
		}
		byte[] lPayload = allocBuffer(lMessageLength);
		int lOffset = 10;
		if (bluetoothAdapter == null) {
			// No adapter: 1 is written at offsets 10, 12 and 17, and the other fields stay zero.
			lPayload[lOffset++] = 1;
			lOffset++;
			lPayload[lOffset++] = 1;
			lOffset += 4;
			lPayload[lOffset++] = 1;
			lOffset += 4;
		} else if (!BluetoothAdapter.checkBluetoothAddress(anAddress)) {
			// Invalid address: the same three positions get 6.
			lPayload[lOffset++] = 6;
			lOffset++;
			lPayload[lOffset++] = 6;
			lOffset += 4;
			lPayload[lOffset++] = 6;
			lOffset += 4;
		} else if (bluetoothAdapter.isEnabled()) {
			// Status 0 at offset 10 and the enabled flag 1 at offset 11.
			lPayload[lOffset++] = 0;
			lPayload[lOffset++] = 1;	// Bluetooth enabled
			// Is the device bonded?
			Set<BluetoothDevice> devices = bluetoothAdapter.getBondedDevices();
			boolean found = false;
			// Bonding is judged by an exact string match against the bonded devices' addresses.
			for (BluetoothDevice device : devices) {
				if (0 == anAddress.compareTo(device.getAddress())) {
					// Bonded
					lPayload[lOffset++] = 10;
					writeInt(lPayload, lOffset, -1);
					lOffset += 4;
					found = true;
					break;
				}
			}
			if (!found) {
				// Not bonded: marker 0, and the four bond-value bytes stay zero.
				lPayload[lOffset++] = 0;
				lOffset += 4;
			}
			// Now check connections
			int[] connectionState = new int[1];
			// On error connectionState stays 0, meaning no connections
			lPayload[lOffset++] = queryConnections(anAddress, connectionState);
			writeInt(lPayload, lOffset, connectionState[0]);
			lOffset += 4;
		} else {
			lPayload[lOffset++] = 0;
			lPayload[lOffset++] = 0;	// Bluetooth disabled
			// Adapter disabled: enabled flag 0, marker 12 at offset 12, and no connection data.
			lPayload[lOffset++] = 12;
			lOffset += 4;
			lPayload[lOffset++] = 0;
			lOffset += 4;
		}
		// The address always starts at offset 22, because every branch advances lOffset by exactly
		// 12.
		if (lAddressLen > 0)
			System.arraycopy(lAddressField, 0, lPayload, lOffset, lAddressLen);
		sendMessage(aServer, aExtension, lPayload, lMessageLength, 1);	
	}
	
	/**
	 * Disconnects whatever is connected to the last validated connect address. The result is
	 * discarded, and nothing happens if no connect request ever passed validation.
	 */
	public void disconnectLast() {
		if (lastAddress != null)
			disconnectConnectedProfiles(lastAddress);
	}
	
	/**
	 * Checks run in order: a missing adapter gives 1, an invalid address 6, and flags without bit
	 * 2 or 4 give 5. For example, flags 1 gives status 5.
	 */
	private void connectDevice(VncServer aServer, VncExtension aExtension, String anAddress, int aFlags, String aPin)
	{
		byte lStatus = 0;
		// First check if the device address is valid
		if (bluetoothAdapter == null)
			lStatus = 1;
		else if (!BluetoothAdapter.checkBluetoothAddress(anAddress))
			lStatus = 6;
		else if ((aFlags & 6) == 0)
			// No profiles requested
	        lStatus = 5;
		if (lStatus != 0) {
			// An early rejection carries flags 0 in the reply.
			sendConnectReply(aServer, aExtension, lStatus, 0, anAddress);
			return;
		}
		// Remember the last requested address
		lastAddress = anAddress;
		// Always ask if Bluetooth is enabled
		int[] connectionState = new int[1];
		// Only with the adapter on can existing connections be queried.
		if (bluetoothAdapter.isEnabled()) {
			// If all requested connections exist, the connection is already successful
			lStatus = queryConnections(anAddress, connectionState);
			// Succeeds at once when every requested bit is present. For example, flags 6 with
			// state 6 replies 0; state 4 gives 4 against 6, so the request is deferred.
			if ((aFlags & connectionState[0]) == aFlags) {
	        	// We already have the connections - reply success immediately
	        	sendConnectReply(aServer, aExtension, (byte)0, aFlags, anAddress);
	        	return;
			}
			// Defer pairing and connecting to the handler
			server = aServer;
			extension = aExtension;
			pendingFlags = aFlags;
			pendingAddress = anAddress;
			pendingPin = aPin;
			// Pairing and connecting run on the handler's thread after this message handler
			// returns.
			handler.post(connectRunnable);
		} else {
			// Bluetooth not enabled - try to enable
			if (bluetoothAdapter.enable()) {
				server = aServer;
				extension = aExtension;
				pendingFlags = aFlags;
				pendingAddress = anAddress;
				pendingPin = aPin;
				// onReceive continues the request once the adapter reports it is on, or fails it
				// with 12 when the adapter reports STATE_OFF.
				context.registerReceiver(this, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
	        } else
	            sendConnectReply(aServer, aExtension, (byte)12, 0, anAddress);
		}
	}
	
	/**
	 * Builds the type 2 reply: status at offset 10, big-endian flags at 11 to 14, and the address
	 * at 15 when present.
	 */
	private void sendConnectReply(VncServer aServer, VncExtension aExtension, byte aStatus, int aFlags, String anAddress)
	{
	    // Ensure is only sent once
	    if (connectReplySent)
		return;
	    // Later attempts to reply are ignored until extensionMessageReceived resets the flag for a
	    // new well-formed connect request.
	    connectReplySent = true;
		// Send reply
	    int lMessageLength = 15;	// Header, error, flags 
	    byte[] lAddressField = null;
		// The address is echoed only when it is exactly 17 characters; otherwise the reply is 15
		// bytes.
		if (anAddress.length() == 17) {
			lMessageLength += 17;
			lAddressField = anAddress.getBytes();
		}
		byte[] lPayload = allocBuffer(lMessageLength);
		int lOffset = 10;
		lPayload[lOffset++] = aStatus;
		writeInt(lPayload, lOffset, aFlags);
		lOffset += 4;
		if (lAddressField != null)
			System.arraycopy(lAddressField, 0, lPayload, lOffset, 17);
		sendMessage(aServer, aExtension, lPayload, lMessageLength, 2);		
	}
	
	private Runnable connectRunnable = new Runnable() {
		// Takes a snapshot of the pending request and clears it before pairDevice runs. pairDevice
		// stores the request again on any path where it has to wait.
		public void run() {
			// Get the state
			String lAddress = pendingAddress;
			String lPin = pendingPin;
			int lFlags = pendingFlags;
			pendingAddress = "";
			pendingPin = "";
			pendingFlags = 0;
			pairDevice(server, extension, lFlags, lAddress, lPin);
		}
	};
	
	/**
	 * The shared step reached from connectRunnable, from the bond-state broadcast and from the
	 * adapter-enabled broadcast. It either starts or awaits bonding, or connects the missing
	 * profiles and replies.
	 */
	private void pairDevice(VncServer aServer, VncExtension aExtension, int aFlags, String anAddress, String aPin)
	{
		BluetoothDevice lDevice;
		try {
			// getRemoteDevice throws IllegalArgumentException for a malformed address, and that is
			// answered with status 6.
			lDevice = bluetoothAdapter.getRemoteDevice(anAddress);
		} catch (IllegalArgumentException e) {
			// Invalid BT address
	        LOG.severe(String.format("Invalid Bluetooth address '%s'", anAddress));
	        sendConnectReply(aServer, aExtension, (byte)6, 0, anAddress);
	        return;
		}
		int lBondState = lDevice.getBondState();
		if (bluetoothDeviceClass == null) {
			LOG.severe("BluetoothDevice class not defined");
	        // 0xFF is sent as the byte -1.
	        sendConnectReply(aServer, aExtension, (byte)0xFF, 0, anAddress);
			return;
		}
		if (BluetoothDevice.BOND_BONDED != lBondState) {
			// Start pairing and register interest
			server = aServer;
			extension = aExtension;
			pendingAddress = anAddress;
			pendingPin = aPin;
			pendingFlags = aFlags;
			// The same receiver is registered for two actions; a single unregisterReceiver(this)
			// later removes both registrations.
			context.registerReceiver(this, new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST));
			context.registerReceiver(this, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
			// Only BOND_NONE starts a new bond; in the bonding state, the existing bond process is
			// left to finish and raise the broadcasts.
			if (BluetoothDevice.BOND_NONE == lBondState) {
		        boolean lOK = false;
		        try {
		            // createBond is called reflectively. Any exception, or a false result, counts
		            // as failure to start.
		            Method createBond = bluetoothDeviceClass.getMethod("createBond", (Class[]) null);
		            Boolean lReturn = (Boolean)createBond.invoke(lDevice, (Object[]) null);
		            lOK = lReturn.booleanValue();
		        }
		        catch (Exception e) {
		            LOG.log(Level.SEVERE, "Unable to bond with the device", e);
		        }
		        if (!lOK) {
		        	// Couldn't start bond
		        	context.unregisterReceiver(this);
			        sendConnectReply(aServer, aExtension, (byte)9, 0, anAddress);
		        	pendingAddress = "";
		        	pendingPin = "";
		        	pendingFlags = 0;
		        	return;
		        }
			} else {
				// Must already be pairing
				return;
			}
			// Pairing in progress - wait for callback
		} else {
			// Is already bonded. Do we have a connection yet ?
			int[] connectionState = new int[1];
			// The query status is ignored here; on error the state stays 0, so every requested
			// profile counts as missing.
			queryConnections(anAddress, connectionState);
			// What flags don't pass?
			int lMissingConnections = aFlags & ~connectionState[0];
			// Try to mark the device as trusted via reflection
			try {
		        // Marking the device trusted is best effort; failure is only logged.
		        Method setTrust = bluetoothDeviceClass.getMethod("setTrust", new Class[] { boolean.class });
		        setTrust.invoke(lDevice, true);
	        } catch (Exception e) {
	        	LOG.warning("Unable to set device to trusted");
	        }
			if ((lMissingConnections & 2) == 2)
				profileConnector.connectHeadset(lDevice);
			// Connect to A2DP sink
			if ((lMissingConnections & 4) == 4) {
				profileConnector.connectA2dp(lDevice);
			}
			if (lMissingConnections != 0) {
				// Check the outcome of the connections in 7 seconds
				handler.removeCallbacks(outcomeCheckRunnable);
				// postDelayed returns false when the looper is quitting; in that case this falls
				// through to the immediate reply below.
				if (handler.postDelayed(outcomeCheckRunnable, 7000)) {
					// Wait for callback
					server = aServer;
					extension = aExtension;
					pendingAddress = anAddress;
					pendingPin = aPin;
					pendingFlags = aFlags;
					return;
				}
				LOG.warning("Unable to wait to check outcome of connections");
			}
			// No need to wait - send reply now
			connectionState = new int[1];
			queryConnections(anAddress, connectionState);
			byte lStatus;
			// 0 when all requested bits are present, 11 when only some connections exist, 2 when
			// none do. For example, flags 6 with state 4 gives 11.
			if ((aFlags & ~connectionState[0]) == 0)
				lStatus = 0;
			else if (connectionState[0] != 0)
				lStatus = 11;
			else
				lStatus = 2;
			// The reply carries the actual connection bits, not the requested flags.
			sendConnectReply(aServer, aExtension, lStatus, connectionState[0], anAddress);
		}
	}
	
	// Checks the outcome of the pending connections and sends the reply
	private Runnable outcomeCheckRunnable = new Runnable() {
		// Runs 7 seconds after missing profiles were requested and judges the result with the same
		// status rule as pairDevice.
		public void run() {
			// An empty address means the request was cleared, so nothing is sent.
			if (pendingAddress.length() == 0)
				return;
			// Resume the A2DP sink
			profileConnector.resumeA2dpDevice(pendingAddress);				
			int[] connectionState = new int[1];
			queryConnections(pendingAddress, connectionState);
			// For example, pending flags 6 and state 2 leave 4 missing; state 2 is nonzero, so the
			// status is 11.
			int lMissingConnections = (pendingFlags & ~connectionState[0]);
			byte lStatus = 0;
			if (lMissingConnections != 0) {
				if (connectionState[0] != 0)
					lStatus = 11;
				else
					lStatus = 2;
			}
			// The reply is sent before the pending fields are cleared, since it needs
			// pendingAddress.
			sendConnectReply(server, extension, lStatus, connectionState[0], pendingAddress);
			pendingAddress = "";
	    	pendingPin = "";
	    	pendingFlags = 0;
		}
	};

	
	private byte queryConnections(String anAddress, int[] connectionState) {
		// Returns the connector's status (0, or 2 on reflective failure) and leaves the bits in
		// connectionState[0].
		return profileConnector.getConnectionState(anAddress, connectionState);
	}

	private void disconnectDevice(VncServer aServer, VncExtension aExtension, String anAddress)
	{
		byte lStatus = 0;
		// Checks run in order: no adapter gives 1, an invalid address 6. With the adapter off the
		// status stays 0 and nothing is disconnected.
		if (bluetoothAdapter == null)
			lStatus = 1;
		else if (!BluetoothAdapter.checkBluetoothAddress(anAddress))
			lStatus = 6;
		else if (bluetoothAdapter.isEnabled())
			lStatus = disconnectConnectedProfiles(anAddress);
		// 11 is the header plus one status byte; a 17-character address adds 17 more bytes
		// starting at offset 11.
		int lMessageLength = 11;	// Header, error
	    byte[] lAddressField = null;
		if (anAddress.length() == 17) {
			lMessageLength += 17;
			lAddressField = anAddress.getBytes();
		}
		byte[] lPayload = allocBuffer(lMessageLength);
		int lOffset = 10;
		lPayload[lOffset++] = lStatus;
		if (lAddressField != null)
			System.arraycopy(lAddressField, 0, lPayload, lOffset, 17);
		sendMessage(aServer, aExtension, lPayload, lMessageLength, 3);		
	}
	
	private void sendStatus(VncServer aServer, VncExtension aExtension)
	{
    	// 14 is the header plus one big-endian int at offset 10, which is always 6.
    	int lMessageLength = 14;
    	byte[] lPayload = allocBuffer(lMessageLength);
    	writeInt(lPayload, 10, 6);
    	sendMessage(aServer, aExtension, lPayload, lMessageLength, 4);
	}

	/**
	 * Handles three broadcasts: a pairing request answered with the pending PIN, a bond state
	 * change that resumes or fails the request, and an adapter state change that continues a
	 * request waiting for Bluetooth to turn on.
	 */
	public void onReceive(Context aContext, Intent aIntent) {
        String action = aIntent.getAction();
        if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
            // Check  variant
            int lType;
            boolean lPinFailed = false;
            try {
            	// Only variants 0 and 1 are answered; other variants set no failure and send
            	// nothing. A missing extra yields BluetoothDevice.ERROR.
            	lType = aIntent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.ERROR);
            	// Only PIN (0) and passkey (1) requests are answered
            	if ((lType == 0) || (lType == 1)) {
	            	// Needs both a pending address and a nonempty PIN; otherwise the attempt
	            	// counts as a PIN failure.
	            	if ((pendingAddress.length() > 0) && (pendingPin.length() > 0)) {
	            		BluetoothDevice lDevice;
	            		try {
	            			lDevice = bluetoothAdapter.getRemoteDevice(pendingAddress);
	            		} catch (IllegalArgumentException e) {
	            			// Illegal address
	            	        LOG.severe(String.format("Invalid Bluetooth address '%s'", pendingAddress));
	            	        sendConnectReply(server, extension, (byte)6, 0, pendingAddress);
	            			return;
	            		}
	            		// convertPinToBytes is static, hence the null receiver. The resulting
	            		// bytes are passed to setPin on the device.
	            		Method convertPinToBytes = bluetoothDeviceClass.getMethod("convertPinToBytes", String.class);
	            		byte[] lBytes = (byte[])convertPinToBytes.invoke(null, pendingPin);
	            		Boolean lResult = (Boolean)bluetoothDeviceClass.getMethod("setPin", byte[].class).invoke(lDevice, new Object[] { lBytes });
	            		if (!lResult.booleanValue())
	            			lPinFailed = true;
	            	} else {
	            		lPinFailed = true;
	            	}
            	}
        	}
            catch (Exception e) {
                // Couldn't set the pin
            	LOG.log(Level.SEVERE, "Unable to set pin", e);
            	lPinFailed = true;
            }
        	// Status 8 is sent; the receivers stay registered, so the bond-state broadcast still
        	// arrives. connectReplySent blocks any second reply.
        	if (lPinFailed) {
        		// Couldn't provide the pin
        		sendConnectReply(server, extension, (byte)8, 0, pendingAddress);
        	}
        } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
        	// Bond changes are ignored when no request is pending.
        	if (pendingAddress.length() > 0) {
        		BluetoothDevice lDevice;
        		try {
        			lDevice = bluetoothAdapter.getRemoteDevice(pendingAddress);
        		} catch (IllegalArgumentException e) {
        			// Illegal address
        	        LOG.severe(String.format("Invalid Bluetooth address '%s'", pendingAddress));
        	        sendConnectReply(server, extension, (byte)6, 0, pendingAddress);
        			return;
        		}
        		// For a bonded or still-bonding device, the receivers are removed and the request
        		// is handed back to pairDevice. pairDevice registers them again if bonding
        		// continues, or connects the profiles once the device is bonded.
        		if (BluetoothDevice.BOND_NONE != lDevice.getBondState()) {
        			String lAddress = pendingAddress;
        			String lPin = pendingPin;
        			int lFlags = pendingFlags;
        			context.unregisterReceiver(this);
        			pendingAddress = "";
        			pendingPin = "";
        			pendingFlags = 0;
        			// Continue to try to attain pairing requested
					pairDevice(server, extension, lFlags, lAddress, lPin);
        		} else {
        			// Has our pairing request failed?
        			// Try to get the reason for code
        			int lReason = aIntent.getIntExtra("android.bluetooth.device.extra.REASON", BluetoothDevice.ERROR);
        			// The receivers are removed before the best-effort cancelBondProcess, whose
        			// failure is ignored.
        			context.unregisterReceiver(this);
        			try {
        	            Method cancelBondProcess = bluetoothDeviceClass.getMethod("cancelBondProcess", (Class[]) null);
        	            cancelBondProcess.invoke(lDevice, (Object[]) null);
        	        }
        	        catch (Exception e) {
        	        }
        	        // The reason extra is read by its string name with ERROR as the default.
        	        // Reasons 1 and 9 reply 3; any other reason replies 9.
        	        if ((lReason == 1) || (lReason == 9)) {
        	        	sendConnectReply(server, extension, (byte)3, 0, pendingAddress);
        	        	
        	        } else
        	        	sendConnectReply(server, extension, (byte)9, 0, pendingAddress);
        			// Cleared after the reply, since the reply reads pendingAddress.
        			pendingAddress = "";
        			pendingPin = "";
        			pendingFlags = 0;
        		}
        	}
        } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
        	// Bluetooth enabled or failed
        	if (pendingAddress.length() == 0)
        		return;
        	// Once the adapter is on, the request goes straight to pairDevice on this thread
        	// rather than through the handler.
        	if (bluetoothAdapter.isEnabled()) {
           		context.unregisterReceiver(this);
        		String lAddress = pendingAddress;
    			String lPin = pendingPin;
    			int lFlags = pendingFlags;
    			pendingAddress = "";
    			pendingPin = "";
    			pendingFlags = 0;
        		pairDevice(server, extension, lFlags, lAddress, lPin);
       	   	} else if (BluetoothAdapter.STATE_OFF == bluetoothAdapter.getState()) {
           		context.unregisterReceiver(this);
        		sendConnectReply(server, extension, (byte)12, 0, pendingAddress);
    			pendingAddress = "";
    			pendingPin = "";
    			pendingFlags = 0;
        	}
        } else {
        	// Other actions are only logged.
        	LOG.severe("Unknown action: " + aIntent.getAction());
        }
    }
}
