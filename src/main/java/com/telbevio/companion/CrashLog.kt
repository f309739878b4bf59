package com.telbevio.companion

import android.content.Context
import android.os.Build
import com.telbevio.companion.data.api.CrashReportRequest
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Ловит НЕперехваченные падения приложения и пытается отправить на сервер.
 * Надёжность: падение → трасса в файл (до смерти процесса) → при следующем запуске
 * читаем файл и шлём на сервер.
 */
object CrashLog {
    private const val FILE = "last-crash.txt"

    fun install(ctx: Context) {
        val app = ctx.applicationContext
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            try {
                val sw = StringWriter()
                e.printStackTrace(PrintWriter(sw))
                val ts = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
                // Overwrites the file, so only the latest crash is kept. The write is synchronous
                // because the process dies right after this handler.
                File(app.filesDir, FILE).writeText("$ts\n$sw")
            } catch (_: Throwable) { }
            // Hand off to the previous handler so the platform still terminates and reports the
            // crash.
            prev?.uncaughtException(t, e)
        }
    }

    /** Если остался файл с прошлого краша — отправить на сервер и удалить. */
    fun sendPending(app: TelbeVioApp) {
        val f = File(app.filesDir, FILE)
        if (!f.exists()) return
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val txt = f.readText()
                // The first line is the timestamp written by install; the rest is the stack trace,
                // capped at 20 000 chars.
                val firstLine = txt.substringBefore('\n')
                app.api.crashReport(CrashReportRequest(
                    BuildConfig.VERSION_NAME,
                    "${Build.MANUFACTURER} ${Build.MODEL} · Android ${Build.VERSION.RELEASE}",
                    firstLine,
                    txt.substringAfter('\n').take(20_000),
                ))
                // Deleted only after a successful send; on any failure the file stays for the next
                // launch.
                f.delete()
            } catch (_: Throwable) { }
        }
    }
}
