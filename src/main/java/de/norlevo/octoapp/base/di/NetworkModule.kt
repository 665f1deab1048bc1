/*
 * Registers the network singletons in Koin: the engine provider, a DNS cache, and the SSL key
 * store handler, which also answers for KeyStoreProvider. It also registers the log-masking
 * object.
 */
package de.norlevo.octoapp.base.di

import de.norlevo.octoapp.base.logging.SensitiveDataMask
import de.norlevo.octoapp.base.network.CachedDns
import de.norlevo.octoapp.base.network.LocalDnsResolver
import de.norlevo.octoapp.base.network.PrinterEngineProvider
import de.norlevo.octoapp.base.network.SslKeyStoreHandler
import de.norlevo.octoapp.sharedcommon.Platform
import de.norlevo.octoapp.sharedcommon.di.BaseModule
import de.norlevo.octoapp.sharedcommon.http.config.KeyStoreProvider
import org.koin.dsl.bind
import org.koin.dsl.module

/**
 * The engines and what reaching the printers takes: DNS, trusted certificates, log masking.
 */
class NetworkModule : BaseModule {
    override val koinModule = module {
        // The three get() calls resolve the constructor's arguments by type from the Koin graph
        // when the single is first requested.
        single { PrinterEngineProvider(get(), get(), get()) }
        single<CachedDns> { LocalDnsResolver() }
        // bind adds KeyStoreProvider as a second type for this same instance, so both lookups
        // return one handler.
        single { SslKeyStoreHandler(get<Platform>().context) } bind KeyStoreProvider::class
        // SensitiveDataMask is an object, so the single just exposes that one instance to Koin
        // lookups.
        single { SensitiveDataMask }
    }
}
