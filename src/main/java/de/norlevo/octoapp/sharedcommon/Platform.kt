/*
 * Reports facts about the running Android app and device, and it detects beta builds by hashing
 * the APK signing certificates. Package info is fetched once, lazily, and both the version string
 * and the beta check read from it. appVersion reads betaBuild, so the first version lookup also
 * runs the certificate check. The extensions at the end derive the major version and test the
 * platform id.
 */
package de.norlevo.octoapp.sharedcommon

import android.app.Application
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.res.Resources
import android.os.Build
import android.util.Log
import java.io.ByteArrayInputStream
import java.security.MessageDigest
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Locale
import kotlin.collections.emptyList
import kotlin.collections.listOf

/**
 * These are the platform ids that the extensions below compare. id here is always PlatformAndroid,
 * so only isAndroid can return true.
 */
const val PlatformIos = "ios"
const val PlatformAndroid = "android"
const val PlatformWatchOs = "watchos"
const val PlatformIPadOs = "ipados"

open class Platform constructor(
    val context: Application
) {

    companion object {
        fun gc() = System.gc()
    }

    var debugBuild = false
        private set
    val id: String = PlatformAndroid

    /**
     * API 33 needs the PackageInfoFlags overload, and API 28 to 32 ask for signing certificates.
     * Older versions fill only the legacy signatures field, which apkSignatures reads.
     */
    private val packageInfo: PackageInfo by lazy {
        when {
            Build.VERSION.SDK_INT >= 33 -> context.packageManager.getPackageInfo(
                context.packageName,
                PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES.toLong())
            )

            Build.VERSION.SDK_INT >= 28 -> context.packageManager.getPackageInfo(
                context.packageName,
                PackageManager.GET_SIGNING_CERTIFICATES
            )

            else -> context.packageManager.getPackageInfo(
                context.packageName,
                PackageManager.GET_SIGNATURES
            )
        }
    }

    /**
     * A missing versionName falls back to "0.0.0", and beta builds get a suffix, so 1.14.3 becomes
     * 1.14.3-beta.
     */
    val appVersion by lazy { (packageInfo.versionName ?: "0.0.0").let { if (betaBuild) "$it-beta" else it } }
    val appBuild by lazy { if (Build.VERSION.SDK_INT >= 28) packageInfo.longVersionCode.toInt() else packageInfo.versionCode }
    val platformVersion = Build.VERSION.SDK_INT.toString()
    open val platformName = "Android"
    val appId = context.packageName
    val cacheDirectory by lazy { context.externalCacheDir?.path ?: context.cacheDir.path }

    // Beta builds are recognized by the SHA-256 fingerprint of their signing certificate
    val betaBuild by lazy {
        // Any exception from parsing or hashing is logged, and the build is then treated as not
        // beta.
        val isBeta = try {
            val fps = getSha256SignaturesFingerprints()
            Log.i("PLATFORM", "signatures: $fps")
            fps.contains("A9:54:1F:3F:39:47:04:51:D0:38:38:90:7C:35:00:79:84:DE:A2:90:7A:6B:26:95:B7:A1:C1:7B:A8:73:78:BE")
        } catch (e: Exception) {
            Log.e("PLATFORM", "FAILED TO GET FINGERPRINT", e)
            false
        }
        Log.i("PLATFORM", isBeta.toString())
        isBeta
    }
    val deviceName: String
    val deviceModel: String
    val websocketsSupported = true

    private val apkSignatures: Array<out Signature>?
        get() = if (Build.VERSION.SDK_INT >= 28) {
            // On API 28 and later the whole signing history is searched. A null signingInfo yields
            // an empty array.
            packageInfo.signingInfo?.signingCertificateHistory ?: arrayOf<Signature>()
        } else {
            packageInfo.signatures
        }

    private fun getSha256SignaturesFingerprints(): List<String> {
        // Each signature is parsed as X.509, and its encoded form is hashed with SHA-256. The hash
        // is formatted as colon-separated hex, the same form as the constant in betaBuild.
        return apkSignatures
            ?.map { sig -> CertificateFactory.getInstance("X509").generateCertificate(ByteArrayInputStream(sig.toByteArray())) as X509Certificate }
            ?.map { cert -> MessageDigest.getInstance("SHA256").digest(cert.encoded) }
            ?.map { fp -> byte2HexFormatted(fp) }
            ?: emptyList()
    }

    val deviceLanguage: String
        get() = Resources.getSystem().configuration.locales.get(0).language

    private fun byte2HexFormatted(arr: ByteArray): String {
        val str = StringBuilder(arr.size * 2)
        for (i in arr.indices) {
            // Bytes are signed, so a negative one gives eight hex digits. Keeping the last two and
            // zero-padding single digits always gives two, so -1 gives ffffffff and then FF, and 5
            // gives 05.
            var h = Integer.toHexString(arr[i].toInt())
            val l = h.length
            if (l == 1) h = "0$h"
            if (l > 2) h = h.substring(l - 2, l)
            str.append(h.uppercase(Locale.ROOT))
            if (i < arr.size - 1) str.append(':')
        }
        return str.toString()
    }

    /**
     * This is true on devices that report the watch feature.
     */
    val slaveApp: Boolean
        get() = context.packageManager.hasSystemFeature(PackageManager.FEATURE_WATCH)

    init {
        deviceName = Build.BRAND.replaceFirstChar { it.uppercase() } + " " + Build.MODEL.replaceFirstChar { it.uppercase() }
        deviceModel = Build.MODEL
    }
}

/**
 * Keeps the first two dot-separated parts, so 1.14.3-beta gives 1.14.
 */
val Platform.appVersionMajor get() = appVersion.split(".").take(2).joinToString(".")

fun Platform.isAndroid(): Boolean = id == PlatformAndroid

fun Platform.isDarwin(): Boolean = listOf(PlatformIos, PlatformIPadOs).contains(id)

fun Platform.isIos(): Boolean = id == PlatformIos

fun Platform.isIPadOs(): Boolean = id == PlatformIPadOs
