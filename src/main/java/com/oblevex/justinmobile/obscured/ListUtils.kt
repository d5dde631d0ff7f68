package com.oblevex.justinmobile.obscured

object ListUtils {
    /**
     * True when both lists hold the same elements, in any order.
     */
    fun <T> sameElements(first: List<T>, second: List<T>): Boolean =
        first.size == second.size && first.containsAll(second) && second.containsAll(first)
}
