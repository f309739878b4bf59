/*
 * Wraps a compose rule in a RuleChain whose outer rule registers ComponentActivity with
 * Robolectric's package manager before the compose rule launches it.
 */
package com.telbevio.companion.ui.pair

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.robolectric.Shadows.shadowOf

/** Registers createComposeRule's host (ComponentActivity), which the app's manifest does not list. */
internal fun withHostActivity(compose: ComposeContentTestRule): RuleChain =
    RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<Application>()
            // addActivityIfNotPresent leaves an existing entry alone, so running before every test
            // adds no duplicate.
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }).around(compose)
