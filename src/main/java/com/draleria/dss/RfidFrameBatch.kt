/*
 * Bundles parsed byte frames with leftover pending bytes and a closed flag.
 */
package com.draleria.dss

internal data class RfidFrameBatch(
    val frames: List<ByteArray>,
    val pending: ByteArray,
    val closed: Boolean,
)
