package com.galvitro.lib.http.entity;

import java.io.Serializable;

/**
 * One bracket's settings. Values are boxed and may be null, but AutoBracket.getValueArray unboxes
 * iso and color temperature, so both must be set. Serializable, so that AutoBracket can write its
 * list to a parcel.
 */
public class BracketParameters implements Serializable {
    private Integer iso;

    private Double shutterSpeed;

    private Integer _colorTemperature;

    public Integer getIso() {
        return iso;
    }

    public void setIso(Integer iso) {
        this.iso = iso;
    }

    public Double getShutterSpeed() {
        return shutterSpeed;
    }

    public void setShutterSpeed(Double shutterSpeed) {
        this.shutterSpeed = shutterSpeed;
    }

    public Integer getColorTemperature() {
        return _colorTemperature;
    }

    public void setColorTemperature(Integer _colorTemperature) {
        this._colorTemperature = _colorTemperature;
    }

    public BracketParameters(Integer iso, Double shutterSpeed, Integer _colorTemperature) {
        this.iso = iso;
        this.shutterSpeed = shutterSpeed;
        this._colorTemperature = _colorTemperature;
    }
}
