@file:JvmName("ConfigManagerKt")

package dorvaren.app.config

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * DataStore instance necesaria para la configuración remota.
 */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "remote_config")
