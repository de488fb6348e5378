/*
 * Describes a stage with a name and color; the default id is the first eight characters of a
 * random UUID.
 */
package com.ixsaro.tickets.data

data class Stage(val id: String = java.util.UUID.randomUUID().toString().take(8), val name: String = "", val color: Long = 0xFF42A5F5)
