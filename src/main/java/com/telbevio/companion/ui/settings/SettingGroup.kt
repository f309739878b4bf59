package com.telbevio.companion.ui.settings
