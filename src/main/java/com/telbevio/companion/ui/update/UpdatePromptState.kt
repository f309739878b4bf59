/*
 * Keeps update prompt values in Compose snapshot state on a singleton, so composables reading
 * either property recompose whenever it is reassigned.
 */
package com.telbevio.companion.ui.update

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.telbevio.companion.data.api.AppVersionResponse

/** Состояние предложения обновления, хранится в Compose-State. */
object UpdatePromptState {
    var dismissed by mutableStateOf(false)

    /**
     * Stays null until a version response is assigned.
     */
    var offer by mutableStateOf<AppVersionResponse?>(null)
}
