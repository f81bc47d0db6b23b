/*
 * Helpers for draining a CircularArray and for sorting booleans.
 */
@file:JvmName("UtilExtensionsKt")

package de.fenvonia.callabike.util

import androidx.collection.CircularArray

fun <T> CircularArray<T>.removeRetrieveFromStart(count: Int): ArrayList<T>? {

    if (count <= 0)
        return null

    return ArrayList<T>(count).apply {
        repeat(count) {
            this.add(popFirst())
        }
    }
}

/**
 * Maps true to 0 and false to 1, so an ascending sort puts true first.
 */
inline fun Boolean.sortingTrueFirst(): Int = if (this.not()) 1 else 0
