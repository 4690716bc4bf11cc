// Stand-in support: what a device stand-in (K2P, TP-Link) shows to the MikroTik router stand-in,
// which plays the LAN between the router and its access points. Test code only.
package com.drarira.accesspoint.stubs

import java.net.InetSocketAddress

/** A device on the router stand-in's simulated LAN. */
interface LanDevice {
    /** The LAN address the device holds now; programming a device may change it. */
    val lanAddress: String

    /** The loopback endpoint that serves [port] of the device, or null when the device has no such service. */
    fun endpoint(port: Int): InetSocketAddress?
}
