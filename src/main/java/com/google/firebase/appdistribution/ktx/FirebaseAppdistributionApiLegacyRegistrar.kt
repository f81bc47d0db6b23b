/*
 * Registers a library-version component so that Firebase reports this Kotlin extension's name and
 * version among the app's libraries.
 */
package com.google.firebase.appdistribution.ktx

import androidx.annotation.Keep

import com.google.firebase.components.Component
import com.google.firebase.components.ComponentRegistrar
import com.google.firebase.platforminfo.LibraryVersionComponent

@Keep
class FirebaseAppdistributionApiLegacyRegistrar : ComponentRegistrar {
  override fun getComponents(): List<Component<*>> {
    return listOf(LibraryVersionComponent.create("fire-appdistribution-ktx", "16.0.0-beta14"))
  }
}
