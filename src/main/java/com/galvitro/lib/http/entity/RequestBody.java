/*
 * Abstract base type that declares no fields or methods.
 */
package com.galvitro.lib.http.entity;

public abstract class RequestBody {

}
