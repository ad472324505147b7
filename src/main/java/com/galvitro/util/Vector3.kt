package com.galvitro.util

/**
 * A vector of space: a direction on the sphere, a vertex, or the three angles Matrix3 reads back.
 */
class Vector3(val x: Double, val y: Double, val z: Double) {

    constructor() : this(0.0, 0.0, 0.0)
}
