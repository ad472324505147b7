package com.galvitro.sphere;

/**
 * States of a share flow: showing the sphere, sharing in progress, then success, failure or
 * cancel.
 */
public enum ShareStatus {
    ShowSphere,
    Sharing,
    Success,
    Failure,
    Cancel;
}
