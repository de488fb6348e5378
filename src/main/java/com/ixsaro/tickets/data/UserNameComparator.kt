/*
 * Orders user profiles alphabetically by name, ignoring letter case.
 */
package com.ixsaro.tickets.data

import java.util.Comparator

internal class UserNameComparator : Comparator<UserProfile> {

    override fun compare(a: UserProfile, b: UserProfile): Int {

        // For example, "bob" sorts after "Alice" because both are compared lowercased.
        return compareValues(a.name.lowercase(), b.name.lowercase())

    }

}
