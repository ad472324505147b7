package com.galvitro.util

/**
 * A point of the plane; the image conversions use it for relative positions (0 to 1 across the
 * image) and texture coordinates.
 */
class Vector2(val x: Double, val y: Double) {

    constructor() : this(0.0, 0.0)
}
