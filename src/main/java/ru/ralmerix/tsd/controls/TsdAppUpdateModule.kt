/*
 * Downloads, verifies and hands to the system installer an Android package that updates the
 * running app, exposed to JavaScript as an Expo native module. downloadUpdate validates the
 * metadata and streams the file on a single background thread while hashing it and emitting
 * progress events. It then checks the package and renames it to a name carrying its version code
 * and SHA-256. installUpdate takes that path, rechecks hash, version and signing certificates on
 * the worker, then launches the installer from the main thread. Flags guarded by one lock keep a
 * download and an install from overlapping, let cancelDownload and module destruction stop work,
 * and help decide which error code a rejected promise gets.
 */
package ru.ralmerix.tsd.controls

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import androidx.core.content.FileProvider
import com.android.apksig.ApkVerifier
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.Executors

class TsdAppUpdateModule : Module() {
    /**
     * Error carrying the code reported to JavaScript; reject passes its code and message through
     * unchanged, while other exceptions get generic text.
     */
    internal class Failure(
        val updateCode: String,
        message: String,
    ) : Exception(message)

    /**
     * One daemon thread runs every download and every install verification in submission order;
     * shutdownNow in OnDestroy interrupts it, which checkCancelled notices.
     */
    private val worker = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "TsdAppUpdate").apply { isDaemon = true }
    }
    /**
     * Guards the check-and-set of downloading and installing and the final cancellation checks,
     * which run on the JS, worker and main threads.
     */
    private val lock = Any()
    /**
     * True from the moment a download is accepted until its worker finishes; cancelDownload only
     * acts while it is set.
     */
    @Volatile private var downloading = false
    @Volatile private var installing = false
    /**
     * Reset when each download is accepted, set by cancelDownload or OnDestroy, and polled by
     * checkCancelled between network and file steps.
     */
    @Volatile private var cancelled = false
    /**
     * Once set it is never cleared, so no new work starts and progress events stop.
     */
    @Volatile private var destroyed = false
    /**
     * Shared so cancelDownload and OnDestroy can disconnect the worker's current request from
     * another thread.
     */
    @Volatile private var connection: HttpURLConnection? = null

    override fun definition() = ModuleDefinition {
        Name("TsdAppUpdate")
        Events("onDownloadProgress")

        // Reports the installed version so the caller can tell whether an offered update is newer;
        // a missing versionName becomes an empty string.
        Function("installedVersion") {
            val context = context()
            val installed = installedInfo(context)
            mapOf(
                "versionName" to (installed.versionName ?: ""),
                "versionCode" to version(installed),
                "packageName" to context.packageName,
                "sdkInt" to Build.VERSION.SDK_INT,
            )
        }

        // installUpdate refuses to proceed while this is false; openInstallPermissionSettings
        // leads the user to change it.
        Function("canInstallPackages") {
            context().packageManager.canRequestPackageInstalls()
        }

        // size and versionCode arrive as Double because JavaScript numbers are doubles; download
        // turns them into whole Longs through positiveInteger.
        AsyncFunction("downloadUpdate") { url: String, sha256: String, size: Double, versionCode: Double, promise: Promise ->
            val allowed = synchronized(lock) {
                // Only one download or install at a time; a call while either runs, or after
                // destroy, is rejected with UPDATE_BUSY and leaves the flags untouched.
                if (downloading || installing || destroyed) false else {
                    downloading = true
                    // Cleared here, under the lock, so a cancel aimed at an earlier download
                    // cannot abort this one.
                    cancelled = false
                    true
                }
            }
            if (!allowed) {
                promise.reject("UPDATE_BUSY", "Обновление уже выполняется", null)
                return@AsyncFunction
            }
            try {
                worker.execute {
                    var result: Map<String, Any>? = null
                    var failure: Throwable? = null
                    try {
                        result = download(context(), url, sha256, size, versionCode)
                        synchronized(lock) {
                            // cancelDownload answers true only while downloading is set, and this
                            // check runs under the same lock before clearing it, so a cancel
                            // accepted after download returned still rejects the promise.
                            checkCancelled()
                            downloading = false
                        }
                    } catch (error: Throwable) {
                        failure = error
                    } finally {
                        // The reference is dropped on every path so a later cancelDownload cannot
                        // disconnect a finished request.
                        connection?.disconnect()
                        connection = null
                    }
                    // Clears the flag on the failure path too, before the promise settles, so a
                    // caller reacting to the result can start another download at once.
                    synchronized(lock) { downloading = false }
                    if (failure == null) promise.resolve(result) else reject(promise, failure, "UPDATE_NETWORK")
                }
            } catch (error: Throwable) {
                // execute throws once OnDestroy has shut the executor down, so this path falls
                // back to UPDATE_CANCELLED.
                synchronized(lock) { downloading = false }
                reject(promise, error, "UPDATE_CANCELLED")
            }
        }

        // Returns false when nothing is downloading; otherwise marks the download cancelled and
        // closes its connection, and the worker then rejects with UPDATE_CANCELLED.
        Function("cancelDownload") {
            synchronized(lock) {
                if (!downloading) false else {
                    cancelled = true
                    connection?.disconnect()
                    true
                }
            }
        }

        // Opens the system screen where the user lets this app install packages; it runs on the
        // main queue because it starts an activity.
        AsyncFunction("openInstallPermissionSettings") { promise: Promise ->
            try {
                val activity = appContext.currentActivity
                if (activity == null || activity.isFinishing || activity.isDestroyed) {
                    throw Failure("UPDATE_NO_ACTIVITY", "Нет активного экрана")
                }
                activity.startActivity(
                    Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:${context().packageName}"),
                    ),
                )
                promise.resolve(null)
            } catch (error: Throwable) {
                reject(promise, error, "UPDATE_PERMISSION")
            }
        }.runOnQueue(Queues.MAIN)

        // path should be one returned by downloadUpdate; every check is redone here because the
        // file is read again from disk.
        AsyncFunction("installUpdate") { path: String, promise: Promise ->
            val allowed = synchronized(lock) {
                if (downloading || installing || destroyed) false else {
                    installing = true
                    true
                }
            }
            if (!allowed) {
                promise.reject("UPDATE_BUSY", "Обновление уже выполняется", null)
                return@AsyncFunction
            }
            try {
                worker.execute {
                    try {
                        val context = context()
                        // Checked first so a missing permission fails before a large file is
                        // hashed.
                        if (!context.packageManager.canRequestPackageInstalls()) {
                            throw Failure("UPDATE_PERMISSION", "Разрешите установку обновлений для Store Terminal")
                        }
                        // checkedPath guarantees the name matches APK_NAME, so the matchEntire
                        // calls below cannot return null.
                        val file = checkedPath(context, path)
                        // Example: update-v43-<64 hex>.apk gives expected code 43; a number too
                        // large for Long makes toLongOrNull return null and fails with
                        // UPDATE_PATH.
                        val expectedCode = APK_NAME.matchEntire(file.name)!!.groupValues[1]
                            .toLongOrNull()
                            ?: throw Failure("UPDATE_PATH", "Некорректный файл обновления")
                        // The file name carries the expected SHA-256 of the archive.
                        verifyHash(file, APK_NAME.matchEntire(file.name)!!.groupValues[2])
                        verifyArchive(context, file, expectedCode)
                        // The installer activity is started on the main thread; installing stays
                        // true until this posted block has run.
                        Handler(Looper.getMainLooper()).post {
                            try {
                                if (destroyed) throw Failure("UPDATE_CANCELLED", "Обновление отменено")
                                // Checked again because the worker checks ran earlier and the
                                // permission can change in between.
                                if (!context.packageManager.canRequestPackageInstalls()) {
                                    throw Failure("UPDATE_PERMISSION", "Разрешите установку обновлений для Store Terminal")
                                }
                                val activity = appContext.currentActivity
                                if (activity == null || activity.isFinishing || activity.isDestroyed) {
                                    throw Failure("UPDATE_NO_ACTIVITY", "Нет активного экрана")
                                }
                                // getUriForFile throws unless a FileProvider with this authority
                                // is registered and its paths cover the update directory; that
                                // error rejects with UPDATE_INSTALL.
                                val uri = FileProvider.getUriForFile(
                                    context,
                                    "${context.packageName}.tsd.updates",
                                    file,
                                )
                                activity.startActivity(
                                    Intent(Intent.ACTION_VIEW).apply {
                                        setDataAndType(uri, "application/vnd.android.package-archive")
                                        // The read grant, also attached through clipData, lets the
                                        // installer open the content URI.
                                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                        clipData = ClipData.newRawUri("Store Terminal", uri)
                                    },
                                )
                                // Resolving only means the installer screen was started, not that
                                // the update got installed.
                                promise.resolve(null)
                            } catch (error: Throwable) {
                                reject(promise, error, "UPDATE_INSTALL")
                            } finally {
                                // Cleared whether launching succeeded or failed.
                                synchronized(lock) { installing = false }
                            }
                        }
                    } catch (error: Throwable) {
                        // Failures on the worker, such as a hash or signature mismatch, clear the
                        // flag here because the main-thread block is never posted.
                        synchronized(lock) { installing = false }
                        reject(promise, error, "UPDATE_INSTALL")
                    }
                }
            } catch (error: Throwable) {
                synchronized(lock) { installing = false }
                reject(promise, error, "UPDATE_CANCELLED")
            }
        }

        // Marks the module destroyed, cancels and disconnects any download, then interrupts the
        // worker; an install already posted to the main thread sees destroyed and rejects.
        OnDestroy {
            synchronized(lock) {
                destroyed = true
                cancelled = true
                connection?.disconnect()
            }
            worker.shutdownNow()
        }
    }

    /**
     * Throws when the app context is gone; reject forwards this exception's code and message.
     */
    private fun context() = appContext.reactContext ?: throw CodedException(
        "UPDATE_NO_ACTIVITY",
        "Приложение недоступно",
        null,
    )

    /**
     * Picks the code in order: a Failure's own code, a CodedException's code, UPDATE_CANCELLED
     * when destroyed or when a cancelled download is still flagged, else the fallback. Only
     * Failure and CodedException messages reach the caller; other errors get a generic message for
     * the chosen code.
     */
    private fun reject(promise: Promise, error: Throwable, fallback: String) {
        val code = if (error is Failure) error.updateCode
            else if (error is CodedException) error.code
            else if (destroyed || (downloading && cancelled)) "UPDATE_CANCELLED"
            else fallback
        val message = if (error is Failure || error is CodedException) error.message
            else when (code) {
                "UPDATE_CANCELLED" -> "Обновление отменено"
                "UPDATE_NETWORK" -> "Не удалось загрузить обновление"
                else -> "Не удалось подготовить обновление"
            }
        promise.reject(code, message, null)
    }

    /**
     * Accepts only finite whole numbers from 1 to maximum. Example: 2.5 fails the remainder test,
     * 0.0 fails the lower bound, and 3e8 as a size exceeds MAX_BYTES; each throws a Failure with
     * the given code.
     */
    private fun positiveInteger(value: Double, maximum: Long, code: String): Long {
        if (!value.isFinite() || value < 1 || value > maximum || value % 1.0 != 0.0) {
            throw Failure(code, "Некорректные данные обновления")
        }
        return value.toLong()
    }

    /**
     * Called between blocking steps; the interrupt flag comes from shutdownNow in OnDestroy.
     */
    private fun checkCancelled() {
        if (cancelled || destroyed || Thread.currentThread().isInterrupted) {
            throw Failure("UPDATE_CANCELLED", "Обновление отменено")
        }
    }

    /**
     * Accepts only HTTPS to the production host on the default port or 443, or, in debuggable
     * builds, plain HTTP to a loopback or emulator host address. Either way the raw path must be
     * exactly /download/tsd.apk, with no user info or fragment. Example: the production host on
     * port 8443 is rejected.
     */
    private fun allowedUrl(context: Context, raw: String): URI {
        val url = try { URI(raw) } catch (_: Exception) {
            throw Failure("UPDATE_METADATA", "Некорректный адрес обновления")
        }
        val productionHost =
            url.scheme == "https" && url.host == "updates.example" &&
                (url.port == -1 || url.port == 443)
        // Debuggable builds may also fetch over plain HTTP from local hosts.
        val debugBuild = (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        val localHost = setOf("localhost", "127.0.0.1", "10.0.2.2")
        val localHttp =
            debugBuild && url.scheme == "http" && url.host in localHost &&
                (url.port == -1 || url.port in 1..65535)
        if (!(productionHost || localHttp) || url.rawPath != "/download/tsd.apk" ||
            url.rawUserInfo != null || url.rawFragment != null
        ) throw Failure("UPDATE_METADATA", "Недопустимый адрес обновления")
        return url
    }

    /**
     * Canonical paths resolve symbolic links, so the parent check fails when tsd-updates resolves
     * anywhere other than directly inside the cache directory.
     */
    private fun directory(context: Context): File {
        val root = context.cacheDir.canonicalFile
        val directory = File(root, "tsd-updates").canonicalFile
        // A regular file named tsd-updates also fails, since it is not a directory and mkdirs
        // cannot create one.
        if (directory.parentFile != root || (!directory.isDirectory && !directory.mkdirs())) {
            throw Failure("UPDATE_PATH", "Не удалось подготовить файл обновления")
        }
        return directory
    }

    /**
     * Metadata and version are checked before any network traffic, and stale files are removed
     * before the temporary file exists. Returns the final path and version code that installUpdate
     * expects.
     */
    private fun download(
        context: Context,
        rawUrl: String,
        hash: String,
        rawSize: Double,
        rawVersionCode: Double,
    ): Map<String, Any> {
        val expectedSize = positiveInteger(rawSize, MAX_BYTES, "UPDATE_SIZE")
        val versionCode = positiveInteger(rawVersionCode, Int.MAX_VALUE.toLong(), "UPDATE_VERSION")
        if (!hash.matches("[a-fA-F0-9]{64}".toRegex())) throw Failure("UPDATE_HASH", "Некорректная контрольная сумма")
        // Lowercased because hex() produces lowercase and APK_NAME only allows lowercase digits in
        // the final file name.
        val expectedHash = hash.lowercase(Locale.ROOT)
        val currentCode = version(installedInfo(context))
        // Example: with version 42 installed, an offer of 42 is rejected and 43 proceeds.
        if (versionCode <= currentCode) throw Failure("UPDATE_VERSION", "Обновление уже установлено")
        var url = allowedUrl(context, rawUrl)
        val directory = directory(context)
        // Runs before createTempFile, so the new .part file is never a candidate for deletion.
        cleanup(directory, currentCode)
        val partial = File.createTempFile("download-", ".part", directory)
        var completed = false
        try {
            // Allows four requests at most: the original plus up to three redirects; a redirect on
            // the fourth response throws at the count check below.
            for (redirectCount in 0..3) {
                checkCancelled()
                var redirect: String? = null
                val current = (url.toURL().openConnection() as HttpURLConnection).also { connection = it }
                // Redirects are followed by hand so each target passes allowedUrl and the
                // same-origin check.
                current.instanceFollowRedirects = false
                current.connectTimeout = 20_000
                current.readTimeout = 30_000
                // Identity encoding keeps the counted and hashed bytes identical to the file; a
                // compressed response is rejected below.
                current.setRequestProperty("Accept-Encoding", "identity")
                current.setRequestProperty("Accept", "application/vnd.android.package-archive")
                checkCancelled()
                // responseCode blocks on the network; the checks around it catch a cancel that
                // arrived while connecting.
                val status = current.responseCode
                checkCancelled()
                when {
                    status in listOf(301, 302, 303, 307, 308) -> {
                        val location = current.getHeaderField("Location")
                            ?: throw Failure("UPDATE_NETWORK", "Некорректный ответ сервера")
                        // resolve handles relative Location values against the current address
                        // before the result is validated.
                        url = allowedUrl(context, url.resolve(location).toString())
                        // Redirects must stay on the same scheme, host and port as the original address.
                        if (url.scheme != URI(rawUrl).scheme || url.host != URI(rawUrl).host ||
                            url.effectivePort != URI(rawUrl).effectivePort
                        ) throw Failure("UPDATE_METADATA", "Недопустимый адрес обновления")
                        redirect = location
                    }
                    status != HttpURLConnection.HTTP_OK -> throw Failure("UPDATE_NETWORK", "Сервер не вернул файл обновления")
                    current.getHeaderField("Content-Encoding")
                        .let { it != null && !it.equals("identity", ignoreCase = true) } ->
                        throw Failure("UPDATE_NETWORK", "Некорректный формат загрузки")
                    // contentLengthLong is -1 when no length is sent, and then only the streaming
                    // checks bound the size. Example: expected 1000 with a header of 999 fails
                    // before any body is read.
                    current.contentLengthLong >= 0 && current.contentLengthLong != expectedSize ->
                        throw Failure("UPDATE_SIZE", "Размер обновления не совпадает")
                }
                if (redirect != null) {
                    current.disconnect()
                    if (redirectCount == 3) throw Failure("UPDATE_NETWORK", "Слишком много перенаправлений")
                    continue
                }

                val digest = MessageDigest.getInstance("SHA-256")
                var downloaded = 0L
                var lastProgress = 0L
                // The first event reports 0 bytes so the caller learns the total before data
                // arrives.
                emitProgress(0, expectedSize, versionCode)
                current.inputStream.use { input -> FileOutputStream(partial).use { output ->
                    val buffer = ByteArray(65_536)
                    while (true) {
                        checkCancelled()
                        val read = input.read(buffer)
                        if (read == -1) break
                        downloaded += read
                        // Checked before writing, so the file never grows past the expected size.
                        if (downloaded > expectedSize || downloaded > MAX_BYTES) {
                            throw Failure("UPDATE_SIZE", "Размер обновления не совпадает")
                        }
                        digest.update(buffer, 0, read)
                        output.write(buffer, 0, read)
                        val now = SystemClock.elapsedRealtime()
                        // Throttles events to one per 200 ms of elapsed time; lastProgress starts
                        // at 0, so an early read emits as well.
                        if (now - lastProgress >= 200) {
                            emitProgress(downloaded, expectedSize, versionCode)
                            lastProgress = now
                        }
                    }
                    // Forces the written bytes to storage before the package is checked and
                    // renamed.
                    output.fd.sync()
                } }
                checkCancelled()
                // A body that ends early, such as a dropped connection, fails here.
                if (downloaded != expectedSize) throw Failure("UPDATE_SIZE", "Файл обновления загружен не полностью")
                if (digest.digest().hex() != expectedHash) throw Failure("UPDATE_HASH", "Контрольная сумма обновления не совпадает")
                // The package is parsed and signature-checked while still named .part, so a bad
                // archive never receives the final name.
                verifyArchive(context, partial, versionCode)
                checkCancelled()

                // installUpdate and cleanup parse the version and hash back out of this name with
                // APK_NAME.
                val destination = File(directory, "update-v$versionCode-$expectedHash.apk")
                // The last cancellation check and the rename happen under the lock, so
                // cancelDownload cannot interleave with them.
                synchronized(lock) {
                    checkCancelled()
                    if (!partial.renameTo(destination)) {
                        throw Failure("UPDATE_PATH", "Не удалось сохранить обновление")
                    }
                    // Keeps the finally block from deleting the saved package.
                    completed = true
                }
                emitProgress(expectedSize, expectedSize, versionCode)
                return mapOf("path" to destination.absolutePath, "versionCode" to versionCode)
            }
            throw Failure("UPDATE_NETWORK", "Не удалось загрузить обновление")
        } catch (error: Throwable) {
            // While a cancel or destroy is in effect, any error, such as an IOException from a
            // disconnected stream, is replaced by an UPDATE_CANCELLED Failure.
            checkCancelled()
            throw error
        } finally {
            // Every failed attempt removes its partial file.
            if (!completed) partial.delete()
        }
    }

    /**
     * Deletes leftover .part files and saved packages no newer than the installed version; errors
     * are swallowed per entry and overall. Example: with 42 installed, update-v41-… and
     * update-v42-… are removed, update-v43-… stays.
     */
    private fun cleanup(directory: File, installedCode: Long) {
        try {
            directory.listFiles()?.forEach { candidate ->
                try {
                    val file = candidate.canonicalFile
                    // Entries whose canonical path differs from their absolute path, such as
                    // symbolic links, are left untouched.
                    if (file != candidate.absoluteFile || file.parentFile != directory ||
                        !file.isFile
                    ) return@forEach
                    val code = APK_NAME.matchEntire(file.name)?.groupValues?.get(1)?.toLongOrNull()
                    if (file.name.matches(PART_NAME) || (code != null && code <= installedCode)) {
                        file.delete()
                    }
                } catch (_: Exception) {}
            }
        } catch (_: Exception) {}
    }

    private val URI.effectivePort: Int
        get() = if (port != -1) port else if (scheme == "https") 443 else 80

    /**
     * Does nothing after destroy, and sendEvent errors are ignored so a progress failure never
     * aborts a download.
     */
    private fun emitProgress(downloaded: Long, total: Long, versionCode: Long) {
        if (destroyed) return
        try {
            sendEvent(
                "onDownloadProgress",
                mapOf(
                    "downloaded" to downloaded,
                    "total" to total,
                    "versionCode" to versionCode,
                ),
            )
        } catch (_: Exception) {}
    }

    /**
     * Resolves links and .. first, then requires a regular file directly in the update directory,
     * named like a finished download, with a length from 1 to MAX_BYTES.
     */
    private fun checkedPath(context: Context, raw: String): File {
        val file = File(raw).canonicalFile
        val allowed = file.parentFile == directory(context) &&
            file.name.matches(APK_NAME) && file.isFile &&
            file.length() in 1..MAX_BYTES
        if (!allowed) throw Failure("UPDATE_PATH", "Недопустимый файл обновления")
        return file
    }

    private fun verifyHash(file: File, expected: String) {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(65_536)
            while (true) {
                // Only destruction stops this loop; cancelled is not consulted here.
                if (destroyed) throw Failure("UPDATE_CANCELLED", "Обновление отменено")
                val read = input.read(buffer)
                if (read == -1) break
                digest.update(buffer, 0, read)
            }
        }
        if (digest.digest().hex() != expected) {
            throw Failure("UPDATE_HASH", "Контрольная сумма обновления не совпадает")
        }
    }

    /**
     * Signing data is requested because verifyArchive compares certificates; Android P and later
     * use GET_SIGNING_CERTIFICATES, earlier versions GET_SIGNATURES.
     */
    @Suppress("DEPRECATION")
    private fun installedInfo(context: Context): PackageInfo =
        context.packageManager.getPackageInfo(
            context.packageName,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                PackageManager.GET_SIGNING_CERTIFICATES
            else PackageManager.GET_SIGNATURES,
        )

    private fun version(info: PackageInfo): Long =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode
        else info.versionCode.toLong()

    /**
     * Rejects the file unless it parses as a package named PACKAGE (and the running app has that
     * name too), carries exactly expectedCode, is newer than the installed version, supports this
     * SDK level, passes APK signature verification and is signed by the installed app's
     * certificate set.
     */
    private fun verifyArchive(context: Context, file: File, expectedCode: Long) {
        @Suppress("DEPRECATION")
        val archive = context.packageManager.getPackageArchiveInfo(file.absolutePath, 0)
            ?: throw Failure("UPDATE_PACKAGE", "Файл не является Android-приложением")
        if (archive.packageName != PACKAGE || context.packageName != PACKAGE) {
            throw Failure("UPDATE_PACKAGE", "Файл обновления другого приложения")
        }
        val installed = installedInfo(context)
        // A missing applicationInfo gives Int.MAX_VALUE, which always fails the SDK comparison.
        val minSdk = archive.applicationInfo?.minSdkVersion ?: Int.MAX_VALUE
        if (version(archive) != expectedCode || expectedCode <= version(installed) ||
            minSdk > Build.VERSION.SDK_INT
        ) throw Failure("UPDATE_VERSION", "Версия обновления несовместима")

        val verification = try {
            // Both the minimum and maximum checked platform versions are the device's SDK, so
            // verification follows the rules this device applies.
            ApkVerifier.Builder(file)
                .setMinCheckedPlatformVersion(Build.VERSION.SDK_INT)
                .setMaxCheckedPlatformVersion(Build.VERSION.SDK_INT)
                .build()
                .verify()
        } catch (_: Exception) {
            throw Failure("UPDATE_SIGNATURE", "Не удалось проверить подпись обновления")
        }
        if (!verification.isVerified) {
            throw Failure("UPDATE_SIGNATURE", "Подпись обновления недействительна")
        }
        // The archive must be signed by exactly the same certificates as the installed app.
        @Suppress("DEPRECATION")
        val installedSigners = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            installed.signingInfo?.apkContentsSigners
        } else {
            installed.signatures
        }?.map {
            // Certificates are compared as sets of SHA-256 digests of their encodings, so order is
            // irrelevant but an extra or missing signer fails.
            MessageDigest.getInstance("SHA-256").digest(it.toByteArray()).hex()
        }?.toSet()
        val archiveSigners = verification.signerCertificates.map {
            MessageDigest.getInstance("SHA-256").digest(it.encoded).hex()
        }.toSet()
        // An absent or empty installed signer set fails rather than matching an empty archive set.
        if (installedSigners.isNullOrEmpty() || archiveSigners != installedSigners) {
            throw Failure("UPDATE_SIGNATURE", "Обновление подписано другим разработчиком")
        }
    }

    /**
     * Two lowercase hex digits per byte; a negative byte such as -1 formats as ff.
     */
    private fun ByteArray.hex(): String = joinToString(separator = "") { "%02x".format(it) }

    companion object {
        private const val PACKAGE = "ru.ralmerix.tsd.nativeapp"
        /**
         * 200 × 1024 × 1024 = 209,715,200 bytes.
         */
        private const val MAX_BYTES = 200L * 1024 * 1024
        /**
         * Group 1 is the version code without leading zeros; group 2 is the 64-digit lowercase
         * SHA-256.
         */
        private val APK_NAME = Regex("update-v([1-9][0-9]*)-([a-f0-9]{64})\\.apk")
        /**
         * cleanup deletes any file named download-, then digits, then .part.
         */
        private val PART_NAME = Regex("download-[0-9]+\\.part")
    }
}
