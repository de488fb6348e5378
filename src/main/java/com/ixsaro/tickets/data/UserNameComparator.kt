package com.ixsaro.tickets.data

import java.util.Comparator

internal class UserNameComparator : Comparator<UserProfile> {

    override fun compare(a: UserProfile, b: UserProfile): Int {

        // Lowercasing makes the order ignore case: "bob" sorts before "Carol".
        val an = a.name.lowercase()

        val bn = b.name.lowercase()

        return compareValues(an, bn)

    }

}
