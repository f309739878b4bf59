/*
 * Holds one modeling run's result as a kotlinx.serialization data class, keeping money amounts as
 * decimal strings.
 */
package com.telbevio.companion.data.api

import kotlinx.serialization.Serializable

/**
 * Keys must match these snake_case names exactly. Fields without a default must be present or
 * decoding fails, while missing later fields fall back to "0", empty collections or null. The
 * conditions, quality and config values stay raw JSON elements.
 */
@Serializable data class ModelingResult(val version:String,val strategy_hash:String,val input_hash:String,val source:String,val pair:String,val venue:String,val start:Long,val end:Long,val capital:String,val cash:String,val coins:String,val remaining_value:String,val realized:String,val unrealized:String,val total:String,val fees:String,val drawdown_pct:String,val strategy_cash:String,val events:List<ModelingEvent>,val chart:List<List<Double>>,val ticks:Int,val conditions:kotlinx.serialization.json.JsonElement,val warnings:List<String>,val closed_cycle_profit:String="0",val sources:List<Map<String,String>> = emptyList(),val algorithm_hash:String="",val config:Map<String,kotlinx.serialization.json.JsonElement> = emptyMap(),val last_price:String?=null,val source_kind:String="",val chart_hash:String?=null,val quality:kotlinx.serialization.json.JsonElement?=null,val snapshot_id:String?=null)
