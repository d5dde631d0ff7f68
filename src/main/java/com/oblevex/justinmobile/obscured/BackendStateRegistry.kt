/*
 * Stores one running flag per backend in a process-wide EnumMap that is created lazily. Both
 * accessors call ensureInitialized first, so the map exists before any read or write.
 */
package com.oblevex.justinmobile.obscured

import java.util.EnumMap

/**
 * Keeps a running flag per backend; a backend without an entry counts as running.
 */
class BackendStateRegistry private constructor() {
    companion object {
        @Volatile
        private var instance: BackendStateRegistry? = null

        private lateinit var mStateMap: MutableMap<Backend, Boolean>

        /**
         * Creates the map and the instance once, under a class-level lock. The second null check
         * stops a thread that waited on the lock from replacing a map another thread already
         * filled.
         */
        private fun ensureInitialized() {
            if (instance == null) {
                synchronized(BackendStateRegistry::class.java) {
                    if (instance == null) {
                        mStateMap = EnumMap(Backend::class.java)
                        instance = BackendStateRegistry()
                    }
                }
            }
        }

        fun isRunning(backend: Backend?): Boolean {
            ensureInitialized()
            // A null backend never has an EnumMap entry, so it reads as running.
            return if (mStateMap.containsKey(backend)) mStateMap[backend]!! else true
        }

        fun setRunning(backend: Backend, running: Boolean) {
            ensureInitialized()
            mStateMap[backend] = running
        }
    }
}
