/*
 * Carries a router summary, interface names and whether a tunnel is enabled.
 */
package com.drarira.accesspoint

data class RouterInfo(
    val summary: String,
    val interfaces: List<String>,
    val tunnelEnabled: Boolean
)
