/*
 * Creates app services on demand for a dependency graph: one Provider instance exists per service
 * id, and get() builds the object for that id, taking each dependency from the matching provider
 * on the AppGraph container. Each call to get() constructs a new object, so whether an object is
 * reused depends on how the container wraps these providers. Any id outside 0 to 13 throws
 * AssertionError.
 */
package app.ui2

import android.content.Context
import android.content.SharedPreferences
import androidx.room.Room
import app.headers.HeaderInterceptor
import app.headers.RequestHeaders
import dagger.hilt.android.internal.modules.ApplicationContextModule
import dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideContextFactory
import dagger.internal.DoubleCheck
import javax.inject.Provider
import dorvaren.app.AppDatabase
import dorvaren.app.config.ConfigManager
import dorvaren.app.config.ConfigRepository
import dorvaren.app.config.DeviceInfoProvider

/**
 * Reads the application Context through the generated Hilt factory; every call site asserts it
 * non-null with !!.
 */
private val ApplicationContextModule.context get() = ApplicationContextModule_ProvideContextFactory.provideContext(this)

internal class AppServiceFactory<T>(
    private val container: AppGraph,
    private val serviceId: Int
) : Provider<T> {
    @Suppress("UNCHECKED_CAST")
    override fun get() = when (serviceId) {
        0 -> ConfigRepository(container.configManagerProvider.get() as ConfigManager) as T
        1 -> ConfigManager(container.module.context!!, container.deviceInfoProviderProvider.get() as DeviceInfoProvider, container.headerInterceptorProvider.get() as HeaderInterceptor) as T
        2 -> DeviceInfoProvider(container.module.context!!) as T
        3 -> HeaderInterceptor(container.requestHeadersProvider.get() as RequestHeaders) as T
        // RequestHeaders gets a Lazy of SubscriptionManager because building SubscriptionManager
        // needs ConfigRepository, which needs ConfigManager, then HeaderInterceptor, then
        // RequestHeaders again; the lazy breaks that cycle until its first use.
        4 -> RequestHeaders(container.module.context!!, DoubleCheck.lazy(container.subscriptionManagerProvider)) as T
        5 -> SubscriptionManager(container.module.context!!, container.configRepositoryProvider.get() as ConfigRepository, container.exportLimitResolverProvider.get() as ExportLimitResolver,
            container.revenueCatManagerProvider.get() as RevenueCatManager, container.secureSubscriptionStorageProvider.get() as SecureSubscriptionStorage) as T
        6 -> ExportLimitResolver(container.configRepositoryProvider.get() as ConfigRepository) as T
        7 -> RevenueCatManager(container.module.context!!, container.configRepositoryProvider.get() as ConfigRepository) as T
        8 -> SecureSubscriptionStorage(container.module.context!!) as T
        9 -> ProjectRepository((container.appDatabaseProvider.get() as AppDatabase).projectDao()!!, container.sharedPreferencesProvider.get() as SharedPreferences, container.module.context!!) as T
        // Opens the Room database file dorvaren_database; on a schema change with no migration,
        // Room drops and recreates the tables, and stored data is lost.
        10 -> Room.databaseBuilder(container.module.context!!, AppDatabase::class.java, "dorvaren_database")
            .fallbackToDestructiveMigration()
            .build() as T
        // Preferences file dorvaren_prefs, readable only by this app (MODE_PRIVATE).
        11 -> container.module.context!!.getSharedPreferences("dorvaren_prefs", Context.MODE_PRIVATE) as T
        12 -> AppLovinAdManager(container.module.context!!, container.configRepositoryProvider.get() as ConfigRepository, container.subscriptionManagerProvider.get() as SubscriptionManager) as T
        13 -> TranslationApi(container.configRepositoryProvider.get() as ConfigRepository, container.requestHeadersProvider.get() as RequestHeaders) as T
        else -> throw AssertionError(serviceId)
    }
}
