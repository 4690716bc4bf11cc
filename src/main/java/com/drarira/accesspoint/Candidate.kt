/*
 * Holds one found device's address, MAC, brand and support flag.
 */
package com.drarira.accesspoint

data class Candidate(
    val ip: String,
    val mac: String,
    val brand: String = "Phicomm K2P",
    val supported: Boolean = true,
)
