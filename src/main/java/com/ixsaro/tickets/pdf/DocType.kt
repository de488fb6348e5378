package com.ixsaro.tickets.pdf

/** The two printable documents a job can produce. */
enum class DocType(val title: String, val label: String) {
    /**
     * title is printed as the page heading; the lowercased name prefixes the saved file name.
     */
    QUOTE("QUOTATION", "Quote"),
    JOB_CARD("JOB CARD", "Job card"),
}
