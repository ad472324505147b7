package com.galvitro.lib.http.entity;

/**
 * Base of the parameters of camera._getMySetting and camera._setMySetting on OSC2, which carry no
 * session id.
 */
public class MySettingParameters extends Parameters {
}
