/*
 * Sets up the app process. It installs logging, builds the dependency graphs in order and runs the
 * stored-data migrations. It then starts ANR detection, the watch proxy when needed, and billing.
 * The order matters because each later graph is built from members of the one set before it.
 */
package de.norlevo.octoapp

import android.app.Application
import de.norlevo.baseui.di.BaseUiInjector
import de.norlevo.baseui.di.DaggerBaseUiComponent
import de.norlevo.octoapp.base.billing.BillingManager
import de.norlevo.octoapp.base.billing.PlayBillingAdapter
import de.norlevo.octoapp.base.di.BaseInjector
import de.norlevo.octoapp.base.di.DaggerBaseComponent
import de.norlevo.octoapp.base.di.NetworkModule
import de.norlevo.octoapp.base.di.RepositoryModule
import de.norlevo.octoapp.base.di.SharedBaseComponent
import de.norlevo.octoapp.base.di.SharedBaseInjector
import de.norlevo.octoapp.base.di.modules.AndroidModule
import de.norlevo.octoapp.base.logging.NapierHandler
import de.norlevo.octoapp.base.migrations.OctoPreferencesMigration
import de.norlevo.octoapp.base.migrations.PinnedMenuItemMigration
import de.norlevo.octoapp.base.migrations.ReviewFlowConditionMigration
import de.norlevo.octoapp.base.migrations.WidgetPreferencesMigration
import de.norlevo.octoapp.base.network.wear.WearOsSocksProxyEntryPoint
import de.norlevo.octoapp.base.utils.appScope
import de.norlevo.octoapp.sharedcommon.di.PersistenceModule
import de.norlevo.octoapp.sharedcommon.di.PlatformModule
import de.norlevo.octoapp.sharedcommon.di.SharedCommonComponent
import de.norlevo.octoapp.sharedcommon.di.SharedCommonInjector
import kotlinx.coroutines.launch

class MainApplication : Application() {

    /** On a watch, the way into the network through the phone. */
    var wearOsSocksProxy: WearOsSocksProxyEntryPoint? = null
        /**
         * Set only in onCreate, and only when the platform reports slaveApp. Otherwise it stays
         * null.
         */
        private set

    override fun onCreate() {
        super.onCreate()
        // Installed first, so log calls made during the rest of the setup are handled.
        NapierHandler().install()

        // The shared graphs first: every other graph hands on their members
        val sharedCommon = SharedCommonComponent(listOf(PlatformModule(this), PersistenceModule()))
        SharedCommonInjector.setComponent(sharedCommon)
        SharedBaseInjector.setComponent(SharedBaseComponent(listOf(sharedCommon), listOf(RepositoryModule(), NetworkModule())))
        BaseInjector.setComponent(DaggerBaseComponent.builder().androidModule(AndroidModule(this)).build())
        // Needs BaseInjector to be set on the line above, since it reads BaseInjector.get().
        BaseUiInjector.setComponent(DaggerBaseUiComponent.builder().baseComponent(BaseInjector.get()).build())

        // The migrations run after all injectors are set and before ANR detection, the proxy and
        // billing start.
        OctoPreferencesMigration(this).migrate()
        PinnedMenuItemMigration(this).migrate()
        WidgetPreferencesMigration(this).migrate()
        ReviewFlowConditionMigration().migrate()
        AnrDetector().startDetecting(this, appScope)
        if (sharedCommon.platform.slaveApp) wearOsSocksProxy = WearOsSocksProxyEntryPoint(this)

        // Launched, so onCreate returns without waiting for billing to initialise. The product ids
        // are passed as an empty list.
        appScope.launch { BillingManager.initBilling(PlayBillingAdapter(this@MainApplication), productIds = emptyList()) }
    }
}
