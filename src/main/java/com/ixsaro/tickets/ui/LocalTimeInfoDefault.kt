package com.ixsaro.tickets.ui

import com.ixsaro.tickets.data.Internal

/** Default value of `LocalTimeInfo`: no timer data. */
private object LocalTimeInfoDefault : () -> Map<String, Internal> { override fun invoke(): Map<String, Internal> = emptyMap() }
