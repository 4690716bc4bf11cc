/*
 * Selects a router profile by id, turning any thrown exception into a failed Result.
 */
package com.drarira.accesspoint

internal fun selectProfileResult(profiles: RouterProfiles, profile: RouterProfile): Result<RouterProfileBook> =
    runCatching { profiles.select(profile.id) }
