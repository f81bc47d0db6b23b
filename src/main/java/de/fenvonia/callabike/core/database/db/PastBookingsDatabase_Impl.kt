/*
 * Concrete Room database. It supplies the DAOs, an invalidation tracker over the two tables, the
 * open delegate and an empty type-converter map for each DAO. Each DAO is built lazily on first
 * request and reused after that, because the Lazy fields keep the instance.
 */
package de.fenvonia.callabike.core.database.db

import androidx.room.InvalidationTracker

import kotlin.reflect.KClass

import opendelegate.OpenDelegate

import pastbookings.BookingDao
import pastbookings.DaoFactory
import pastbookings.PastBookingsOpenDelegate
import pastbookings.RemoteKeysDao

class PastBookingsDatabase_Impl : PastBookingsDatabase() {
    /**
     * Built on first access with Kotlin's synchronized lazy default. The index given to DaoFactory
     * selects which DAO the factory builds.
     */
    private val _bookingDao: Lazy<Any> = lazy(DaoFactory(this, 0))
    private val _remoteKeysDao: Lazy<Any> = lazy(DaoFactory(this, 1))

    override fun a(map: LinkedHashMap<*, *>): List<*> = mutableListOf<Any>()

    /**
     * Observers are notified about changes to "finishedBookings" and "remote_keys". There are no
     * shadow tables or views to map.
     */
    override fun b(): InvalidationTracker {
        val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
        val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
        return InvalidationTracker(this, _shadowTablesMap, _viewTables, "finishedBookings", "remote_keys")
    }

    override fun c(): OpenDelegate {
        return PastBookingsOpenDelegate(this)
    }

    override fun f(): Set<*> = mutableSetOf<Any>()

    /**
     * Each DAO class maps to an empty converter list, so neither DAO needs a type converter.
     */
    override fun g(): LinkedHashMap<KClass<*>, List<KClass<*>>> {
        val _typeConvertersMap = LinkedHashMap<KClass<*>, List<KClass<*>>>()
        val _emptyConverters = emptyList<KClass<*>>()
        _typeConvertersMap[BookingDao::class] = _emptyConverters
        _typeConvertersMap[RemoteKeysDao::class] = _emptyConverters
        return _typeConvertersMap
    }

    /**
     * The cast succeeds only if DaoFactory index 0 produces a BookingDao.
     */
    override fun bookingDao(): BookingDao = _bookingDao.value as BookingDao

    override fun remoteKeysDao(): RemoteKeysDao = _remoteKeysDao.value as RemoteKeysDao
}
