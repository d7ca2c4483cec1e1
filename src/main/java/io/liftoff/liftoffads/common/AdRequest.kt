package io.liftoff.liftoffads.common

/**
 * The size of the ad asked for, in dp.
 */
data class AdRequest(val width: Int, val height: Int)

/**
 * A banner's size in dp.
 */
data class AdSize(val width: Int, val height: Int)
