/*
 * The states an ad can be in while it loads and shows.
 */
package io.liftoff.liftoffads

enum class AdState { IDLE, LOADING, READY, COMPLETED, FAILED }
