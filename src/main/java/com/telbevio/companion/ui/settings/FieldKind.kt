/*
 * Defines four fixed kinds of settings field: NUMBER, INTEGER, TOGGLE and PAIR.
 */
package com.telbevio.companion.ui.settings

enum class FieldKind { NUMBER, INTEGER, TOGGLE, PAIR }
