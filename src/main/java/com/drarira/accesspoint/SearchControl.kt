/*
 * Lets another thread cancel a search. The search calls checkActive and registers its SSH sessions
 * with attach, and cancel sets the flag and disconnects the registered sessions.
 */
package com.drarira.accesspoint

import com.jcraft.jsch.Session
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

class SearchControl {
    @Volatile private var cancelled = false
    private val sessions = ConcurrentHashMap.newKeySet<Session>()

    fun checkActive() {
        if (cancelled) throw CancellationException("تم إلغاء البحث")
    }

    fun attach(session: Session) {
        checkActive()
        sessions.add(session)
        // Checks the flag again because cancel may run between the first check and add.
        if (cancelled) {
            session.disconnect()
            sessions.remove(session)
            checkActive()
        }
    }

    fun detach(session: Session) {
        sessions.remove(session)
    }

    fun cancel() {
        cancelled = true
        sessions.forEach { it.disconnect() }
    }
}
