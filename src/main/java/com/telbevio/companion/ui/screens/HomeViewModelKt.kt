package com.telbevio.companion.ui.screens
