/*
 * Day headers and notification entries for one feed; the d and m key prefixes keep their keys
 * distinct.
 */
package com.telbevio.companion.ui.screens

import com.telbevio.companion.data.api.NotificationItemDto

internal sealed class FeedEntry(val key: String) {
    class Day(val label: String) : FeedEntry("d$label")
    class Msg(val item: NotificationItemDto) : FeedEntry("m${item.id}")
}
