/*
 * Lists four accent styles, and NeonButton maps each to a theme color.
 */
package com.telbevio.companion.ui.components

enum class NeonButtonStyle { Primary, Danger, Success, Warning }
