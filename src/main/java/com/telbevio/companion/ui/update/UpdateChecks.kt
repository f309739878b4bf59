package com.telbevio.companion.ui.update

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.telbevio.companion.BuildConfig
import com.telbevio.companion.data.ApiResult
import com.telbevio.companion.data.api.AppVersionResponse
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Polls [load] until it reports a version newer than [mine], then hands it to [onOffer].
 * Every valid response goes to [onVersion] and is followed by a one-minute wait; missing or
 * invalid responses are retried with an increasing backoff.
 */
suspend fun watchAppUpdates(
    load: suspend () -> ApiResult<AppVersionResponse?>,
    onVersion: (AppVersionResponse) -> Unit = {},
    onOffer: (AppVersionResponse) -> Unit,
    mine: Int = BuildConfig.VERSION_CODE,
    wait: suspend (Long) -> Unit = { delay(it) },
) {
    var failures = 0
    while (true) {
        // A timeout or any non-Success result becomes null and takes the backoff path.
        val version = withTimeoutOrNull(15_000) { load() }.let { r ->
            (r as? ApiResult.Success)?.data
        }
        // Version must trim to a positive integer ("0" or "abc" fail) and url must be non-blank.
        val validVersion = version?.takeIf {
            (it.version.trim().toIntOrNull() ?: 0) > 0 &&
                it.url.isNotBlank()
        }
        if (validVersion != null) {
            failures = 0
            onVersion(validVersion)
            if (isNewer(validVersion.version, mine)) {
                onOffer(validVersion)
                return
            }
            wait(60_000)
            continue
        }

        // Failed, timed-out or invalid check: retry quietly with backoff.
        val backoff = longArrayOf(5_000, 15_000, 30_000, 60_000)
        // Failure count picks the delay: 0 waits 5 s, 1 waits 15 s, 2 waits 30 s, 3 or more wait
        // 60 s.
        wait(backoff[failures.coerceAtMost(backoff.lastIndex)])
        // Capped at the last index, so the counter never grows past it and the 60-second step
        // repeats for as long as checks keep failing.
        failures = (failures + 1).coerceAtMost(backoff.lastIndex)
    }
}

/**
 * Runs [watchAppUpdates] while [active] is true and the lifecycle is resumed, starting
 * each resumed period after a short delay.
 */
@Composable
fun UpdateAvailabilityEffect(
    active: Boolean,
    load: suspend () -> ApiResult<AppVersionResponse?>,
    onVersion: (AppVersionResponse) -> Unit = {},
    onOffer: (AppVersionResponse) -> Unit,
) {
    val owner = LocalLifecycleOwner.current
    val lifecycle = owner.lifecycle
    // Keeps the running loop calling the latest lambdas without restarting the effect.
    val currentLoad = rememberUpdatedState(load)
    val currentOnVersion = rememberUpdatedState(onVersion)
    val currentOnOffer = rememberUpdatedState(onOffer)

    LaunchedEffect(active, lifecycle) {
        if (!active) return@LaunchedEffect
        // Leaving RESUMED cancels the watch; each new resume starts it fresh with a zero failure
        // count.
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            delay(600)
            watchAppUpdates(
                load = { currentLoad.value() },
                onVersion = { currentOnVersion.value(it) },
                onOffer = { currentOnOffer.value(it) },
            )
        }
    }
}
