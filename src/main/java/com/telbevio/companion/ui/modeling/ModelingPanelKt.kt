package com.telbevio.companion.ui.modeling
