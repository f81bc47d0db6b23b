/*
 * Room database for finished bookings and their paging keys. It declares the two DAO accessors
 * that PastBookingsDatabase_Impl implements.
 */
package de.fenvonia.callabike.core.database.db

import androidx.room.RoomDatabase

import pastbookings.BookingDao
import pastbookings.RemoteKeysDao

abstract class PastBookingsDatabase : RoomDatabase() {
    abstract fun bookingDao(): BookingDao
    abstract fun remoteKeysDao(): RemoteKeysDao

    companion object {
        @Volatile
        private var INSTANCE: PastBookingsDatabase? = null
    }
}
