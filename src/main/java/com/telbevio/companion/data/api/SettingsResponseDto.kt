/*
 * Holds a settings payload decoded with kotlinx.serialization: a required session_id, plus
 * optional configuration, request status, capital figures, a list of CapitalTabDto entries and
 * exchange context.
 */
package com.telbevio.companion.data.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Only session_id lacks a default, so a payload without it fails to decode, while any other absent
 * key becomes null, an empty map or list, or 0 for pending_requests. Each config value stays an
 * untyped JsonElement, so values of any JSON shape decode.
 */
@Serializable
data class SettingsResponseDto(
    val session_id:                String,
    val pair:                      String?                    = null,
    val config:                    Map<String, JsonElement>   = emptyMap(),
    val updated_at:                String?                    = null,
    val pending_requests:          Int                        = 0,
    val last_status:               String?                    = null,
    val last_detail:               String?                    = null,
    val last_finished_at:          String?                    = null,
    val account_usdt:              Double?                    = null,
    val capital_used_by_others:    Double?                    = null,
    val capital_limit:             Double?                    = null,
    val capital_other_tabs:        List<CapitalTabDto>        = emptyList(),
    // exchange context
    val exchange:                  String?                    = null,
    val min_first_buy_usdt:        Double?                    = null,
    val exchange_min_usdt:         Double?                    = null,
    val kcs_reserve_usdt:          Double?                    = null,
    val kcs_usdt:                  Double?                    = null,
)
