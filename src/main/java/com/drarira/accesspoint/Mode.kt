/*
 * Defines the two modes, Automatic and Manual, as an enum.
 */
package com.drarira.accesspoint

enum class Mode { Automatic, Manual }
