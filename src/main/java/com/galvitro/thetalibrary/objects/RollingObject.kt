/*
 * Declares RollingObject, a class with no properties, methods or constructor parameters.
 */
package com.galvitro.thetalibrary.objects

class RollingObject()
