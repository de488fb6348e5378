package com.ixsaro.tickets.ui

/** How the sign-in card is being used. */
internal enum class AuthMode { SIGN_IN, SIGN_UP, OWNER }
