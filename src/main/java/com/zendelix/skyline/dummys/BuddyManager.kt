package com.zendelix.skyline.dummys

import app.geodata.EmptyItem
import rx.Observable
import rx.subjects.BehaviorSubject

/**
 * The buddies (shared live positions) the skyline shows, keyed by their id (the item's
 * priority). Subscribers of [getBuddyReceiveObservable] hear of every change.
 */
class BuddyManager private constructor() {
    private val buddies = linkedMapOf<Int, EmptyItem>()
    private val received = BehaviorSubject.create<BuddyManager>()

    @Synchronized
    fun getBuddyList(): Collection<EmptyItem> = ArrayList(buddies.values)

    /** Emits the buddy with [id] now and after each change, null while unknown. */
    fun getBuddyById(id: Int): Observable<EmptyItem?> =
        received.startWith(this).map { synchronized(this) { buddies[id] } }

    fun getBuddyReceiveObservable(): Observable<BuddyManager> = received.asObservable()

    companion object {
        private val shared by lazy { BuddyManager() }

        @JvmStatic
        fun getInstance(): BuddyManager = shared
    }
}
