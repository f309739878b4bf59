package com.telbevio.companion.ui.money
