package com.welleVio;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;

public final class NetworkUtil
{
    /**
     * True when a network interface other than loopback is up.
     */
    public static boolean isAvailable()
    {
        try
        {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();

            // null when the machine has no interface at all
            if (interfaces != null)
            {
                for (NetworkInterface networkInterface : Collections.list(interfaces))
                {
                    if (networkInterface.isUp() && !networkInterface.isLoopback())
                    {
                        return true;
                    }
                }
            }
        }
        catch (SocketException e)
        {
            // The interfaces cannot be read, so no network can be counted on
        }

        return false;
    }
}
