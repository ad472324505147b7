package com.galvitro.dualfisheye;

import com.galvitro.dualfisheye.accelsensor.AccelSensorStreamEmbed;
import com.galvitro.dualfisheye.affinetable.AffineTable;

/**
 * What a dual-fisheye movie carries besides its frames: the lens tables of the two fisheye images
 * (RDT1 for lens A, RDT2 for lens B) and the accelerometer stream (RDT5).
 */
public class DualfisheyeParameters {

    /**
     * Camera generation, told by the signature at the start of RDT1.
     */
    public enum Version {
        S,
        M15,
        UNKNOWN
    }

    private final AffineTable aAffineTable;
    private final AffineTable bAffineTable;
    private final AccelSensorStreamEmbed accelSensorStreamEmbed;

    /**
     * @param version                camera generation; both generations' tables map the same way
     * @param aAffineTable           lens table of fisheye image A
     * @param bAffineTable           lens table of fisheye image B
     * @param accelSensorStreamEmbed accelerometer stream
     */
    public DualfisheyeParameters(Version version, AffineTable aAffineTable, AffineTable bAffineTable,
            AccelSensorStreamEmbed accelSensorStreamEmbed) {
        this.aAffineTable = aAffineTable;
        this.bAffineTable = bAffineTable;
        this.accelSensorStreamEmbed = accelSensorStreamEmbed;
    }

    /**
     * @return lens table of fisheye image A
     */
    public AffineTable getAAffineTable() {
        return aAffineTable;
    }

    /**
     * @return lens table of fisheye image B
     */
    public AffineTable getBAffineTable() {
        return bAffineTable;
    }

    /**
     * @return accelerometer stream
     */
    public AccelSensorStreamEmbed getAccelSensorStreamEmbed() {
        return accelSensorStreamEmbed;
    }
}
