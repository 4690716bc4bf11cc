/*
 * Holds a saved router login, with a random UUID string as its default id.
 */
package com.drarira.accesspoint

import java.util.UUID

data class RouterProfile(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val host: String,
    val username: String,
    val password: String,
    val port: Int
)
