package com.lantarex.btaudiorouter;

import android.content.Context;

import com.lantarex.vncserver.android.VncServer;
import com.lantarex.vncserver.core.VncException;

/*! \brief A class to integrate BT Audio Router.

*/
public class VncBtAudioRouter
{
    private BluetoothAudioExtension manager;

    /*!
       \param context The context.
    */

    public VncBtAudioRouter(final Context context)
    {
        manager = new BluetoothAudioExtension(context);
    }

    /*!
       \param server The VNC Server being serviced.
    */

    public void register(final VncServer server) throws VncException
    {
        manager.register(server);
    }

    public void disconnected()
    {
        // Closes the extension created in the constructor; nothing here creates a new one, so
        // later calls reach the closed instance.
        manager.close();
    }

    /*!
       \return The version of the BT Audio Router.
    */

    public String version()
    {
        // A fixed string, not read from the extension.
        return "4.2.3.6776";
    }

    public void disconnectFromLastBtDevice()
    {
        manager.disconnectLast();
    }
}
