package com.ixsaro.tickets.ui

import java.text.DecimalFormat

/**
 * DecimalFormat uses the default locale's symbols; 1234.5 gives "R 1,234.50" under an English
 * locale.
 */
fun money(v: Double): String = "R " + DecimalFormat("#,##0.00").format(v)
