package com.galvitro.entity;

import com.galvitro.opengl.SightPosition;

/**
 * The GPano (Google Photo Sphere) XMP properties of a panorama JPEG that XMPUtil reads and
 * writes. The pose and initial-view values are null when the file does not give them.
 */
public class Xmp {

    /**
     * GPano:ProjectionType values.
     */
    public enum ProjectionType {
        EQUIRECTANGULAR("equirectangular");

        private final String value;

        ProjectionType(String value) {
            this.value = value;
        }

        /**
         * @return the value as written in XMP
         */
        public String getValue() {
            return value;
        }

        /**
         * @param value the value as written in XMP
         * @return the type, or null for a value GPano does not define
         */
        public static ProjectionType getFromValue(String value) {
            for (ProjectionType type : values()) {
                if (type.value.equals(value)) {
                    return type;
                }
            }
            return null;
        }
    }

    private ProjectionType projectionType;
    private boolean usePanoramaViewer;
    private int imageWidthPixcels;
    private int imageHeightPixcels;
    private int fullWidthPixcels;
    private int fullHeightPixcels;
    private int croppedAreaLeftPixels;
    private int croppedAreaTopPixels;
    private Double headingDegrees;
    private Double pitchDegrees;
    private Double rollDegrees;
    private Double initialHeadingDegrees;
    private Double initialPitchDegrees;
    private Double initialRollDegrees;
    private Double initialFOVDegrees;
    private Double initialDolly;

    /**
     * @return GPano:ProjectionType
     */
    public ProjectionType getProjectionType() {
        return projectionType;
    }

    /**
     * @param projectionType GPano:ProjectionType
     */
    public void setProjectionType(ProjectionType projectionType) {
        this.projectionType = projectionType;
    }

    /**
     * @return GPano:UsePanoramaViewer
     */
    public boolean getUsePanoramaViewer() {
        return usePanoramaViewer;
    }

    /**
     * @param usePanoramaViewer GPano:UsePanoramaViewer
     */
    public void setUsePanoramaViewer(boolean usePanoramaViewer) {
        this.usePanoramaViewer = usePanoramaViewer;
    }

    /**
     * @return GPano:CroppedAreaImageWidthPixels
     */
    public int getImageWidthPixcels() {
        return imageWidthPixcels;
    }

    /**
     * @param imageWidthPixcels GPano:CroppedAreaImageWidthPixels
     */
    public void setImageWidthPixcels(int imageWidthPixcels) {
        this.imageWidthPixcels = imageWidthPixcels;
    }

    /**
     * @return GPano:CroppedAreaImageHeightPixels
     */
    public int getImageHeightPixcels() {
        return imageHeightPixcels;
    }

    /**
     * @param imageHeightPixcels GPano:CroppedAreaImageHeightPixels
     */
    public void setImageHeightPixcels(int imageHeightPixcels) {
        this.imageHeightPixcels = imageHeightPixcels;
    }

    /**
     * @return GPano:FullPanoWidthPixels
     */
    public int getFullWidthPixcels() {
        return fullWidthPixcels;
    }

    /**
     * @param fullWidthPixcels GPano:FullPanoWidthPixels
     */
    public void setFullWidthPixcels(int fullWidthPixcels) {
        this.fullWidthPixcels = fullWidthPixcels;
    }

    /**
     * @return GPano:FullPanoHeightPixels
     */
    public int getFullHeightPixcels() {
        return fullHeightPixcels;
    }

    /**
     * @param fullHeightPixcels GPano:FullPanoHeightPixels
     */
    public void setFullHeightPixcels(int fullHeightPixcels) {
        this.fullHeightPixcels = fullHeightPixcels;
    }

    /**
     * @return GPano:CroppedAreaLeftPixels
     */
    public int getCroppedAreaLeftPixels() {
        return croppedAreaLeftPixels;
    }

    /**
     * @param croppedAreaLeftPixels GPano:CroppedAreaLeftPixels
     */
    public void setCroppedAreaLeftPixels(int croppedAreaLeftPixels) {
        this.croppedAreaLeftPixels = croppedAreaLeftPixels;
    }

    /**
     * @return GPano:CroppedAreaTopPixels
     */
    public int getCroppedAreaTopPixels() {
        return croppedAreaTopPixels;
    }

    /**
     * @param croppedAreaTopPixels GPano:CroppedAreaTopPixels
     */
    public void setCroppedAreaTopPixels(int croppedAreaTopPixels) {
        this.croppedAreaTopPixels = croppedAreaTopPixels;
    }

    /**
     * @return GPano:PoseHeadingDegrees
     */
    public Double getHeadingDegrees() {
        return headingDegrees;
    }

    /**
     * @param headingDegrees GPano:PoseHeadingDegrees
     */
    public void setHeadingDegrees(Double headingDegrees) {
        this.headingDegrees = headingDegrees;
    }

    /**
     * @return GPano:PosePitchDegrees
     */
    public Double getPitchDegrees() {
        return pitchDegrees;
    }

    /**
     * @param pitchDegrees GPano:PosePitchDegrees
     */
    public void setPitchDegrees(Double pitchDegrees) {
        this.pitchDegrees = pitchDegrees;
    }

    /**
     * @return GPano:PoseRollDegrees
     */
    public Double getRollDegrees() {
        return rollDegrees;
    }

    /**
     * @param rollDegrees GPano:PoseRollDegrees
     */
    public void setRollDegrees(Double rollDegrees) {
        this.rollDegrees = rollDegrees;
    }

    /**
     * @return GPano:InitialViewHeadingDegrees
     */
    public Double getInitialHeadingDegrees() {
        return initialHeadingDegrees;
    }

    /**
     * @param initialHeadingDegrees GPano:InitialViewHeadingDegrees
     */
    public void setInitialHeadingDegrees(Double initialHeadingDegrees) {
        this.initialHeadingDegrees = initialHeadingDegrees;
    }

    /**
     * @return GPano:InitialViewPitchDegrees
     */
    public Double getInitialPitchDegrees() {
        return initialPitchDegrees;
    }

    /**
     * @param initialPitchDegrees GPano:InitialViewPitchDegrees
     */
    public void setInitialPitchDegrees(Double initialPitchDegrees) {
        this.initialPitchDegrees = initialPitchDegrees;
    }

    /**
     * @return GPano:InitialViewRollDegrees
     */
    public Double getInitialRollDegrees() {
        return initialRollDegrees;
    }

    /**
     * @return GPano:InitialHorizontalFOVDegrees
     */
    public Double getInitialFOVDegrees() {
        return initialFOVDegrees;
    }

    /**
     * @param initialFOVDegrees GPano:InitialHorizontalFOVDegrees
     */
    public void setInitialFOVDegrees(Double initialFOVDegrees) {
        this.initialFOVDegrees = initialFOVDegrees;
    }

    /**
     * Sets the initial view (heading, pitch and field of view) to where the sight looks.
     *
     * @param sight the sight of the sphere view
     */
    public void setInitialViewDegrees(SightPosition sight) {
        this.initialHeadingDegrees = (double) sight.getYaw();
        this.initialPitchDegrees = (double) sight.getPitch();
        this.initialFOVDegrees = (double) sight.getAngle();
    }

    /**
     * @return GPano:InitialCameraDolly
     */
    public Double getInitialDolly() {
        return initialDolly;
    }

    /**
     * @param initialDolly GPano:InitialCameraDolly
     */
    public void setInitialDolly(Double initialDolly) {
        this.initialDolly = initialDolly;
    }
}
