package com.galvitro.entity;

import android.util.Log;

import com.galvitro.ThetaApplication;
import com.galvitro.ThetaApplicationException;
import com.galvitro.lib.http.entity.InfoResponseBody;

/**
 * This class is library to use regarding the camera firmware version.
 */
public class CameraFirmVersion {

//  Firmware version of Theta S    /////////////////////////////
    //////////////////////////////////////////////////////////////////////////
    /**
     * This is the declaration of firmware version of Retail 1.01 model.
     */
    public static final String S_FIRMVERSION_0101  ="01.01";
    /**
     * This is the declaration of firmware version of Retail 1.20 model.
     */
    public static final  String S_FIRMVERSION_0120 = "01.20";
    /**
     * This is the declaration of firmware version of Retail 1.41 model.
     */
    public static final String S_FIRMVERSION_0141  ="01.41";
    /**
     * This is the declaration of firmware version of Retail 1.60 model.
     */
    public static final  String S_FIRMVERSION_0160 = "01.60";
    /**
     * This is the declaration of firmware version of Retail 1.82 model.
     */
    public static final String S_FIRMVERSION_0182  ="01.82";
    //////////////////////////////////////////////////////////////////////////

    //  Firmware version of Theta SC    ///////////////////////////
    //////////////////////////////////////////////////////////////////////////
    /**
     * This is the declaration of firmware version of Retail 1.20 model.
     */
    public static final  String SC_FIRMVERSION_0120 = "01.20";

    //////////////////////////////////////////////////////////////////////////

    //  Firmware version of Theta V    ///////////////////////////
    //////////////////////////////////////////////////////////////////////////
    /**
     * This is the declaration of firmware version "1.10.1,
     */
    private static final String V_FIRMVERSION_1101 = "1.10.1";
    /**
     * This is the declaration of firmware version "1.20.1,
     */
    private static final String V_FIRMVERSION_1201 = "1.20.1";
    /**
     * This is the declaration of firmware version "2.10.1,
     */
    private static final String V_FIRMVERSION_2101 = "2.10.1";
    /**
     * This is the declaration of firmware version "2.30.1,
     */
    private static final String V_FIRMVERSION_2301 = "2.30.1";
    /**
     * This is the declaration of firmware version "2.00.2,
     */
    private static final String V_FIRMVERSION_2002 = "2.00.2";


    //////////////////////////////////////////////////////////////////////////

    /**
     * It is separator of the firmware version.
     */
    private static final String FIRMVERSION_SEPARATOR = "\\.";
    /**
     * The number of blocks of the firmware version.
     */
    private static final int FIRMVERSION_BLOCK_COUNT = 2;
    /**
     * The number of blocks of the firmware version for Theta V.
     */
    private static final int V_FIRMVERSION_BLOCK_COUNT = 3;

    /**
     * InfoResponseBody  defined in THETA library is stores.
     */
    private InfoResponseBody irb =   null;

    /**
     * Constructor.
     */
    public CameraFirmVersion()
    {
        // Takes the info body held by the application at construction time, and this instance
        // keeps that reference for every later check.
        irb =  ThetaApplication.getInstance().getInfoResponseBody();
    }

    /**
     * Constructor.
     *
     * @param irb InfoResponseBody defined in THETA library
     */
    public CameraFirmVersion(final InfoResponseBody irb)
    {
        // A null body is accepted; checks that test irb for null first then return false.
        this.irb = irb;
    }
    /**
     * Whether or not this camera is capable of configuring HDR filter, or not
     *
     * @return Returns true if this camera can set filter option of HDR, or false if it cannot
     */
    public boolean canSetFilterOptionHDR() throws ThetaApplicationException
    {
        // In case of Theta SC or V, or Theta S of retail version 1.20 or later, Support HDR
        return (irb != null) && ((irb.getModel()).equals("RICOH THETA SC") || isThetaV() || !isFirmUnder(S_FIRMVERSION_0120));
    }
    /**
     * Whether or not this camera is capable of self-timer or not
     *
     * @return Returns true if this camera can do self timer, or false if it cannot
     */
    public boolean canDoSelfTimer() throws ThetaApplicationException
    {
        // In case of Theta S retail version 1.41 or later, Self timer at firmware level
        // In case of Theta SC or V, Self timer at firmware level
        return (irb != null) && ((irb.getModel()).equals("RICOH THETA SC") || isThetaV() || !isFirmUnder(S_FIRMVERSION_0141));
    }
    /**
     * Whether or not this camera is capable of shooting in composite mode, or not
     *
     * @return Returns true if this camera can do shooting in composite mode, or false if it cannot
     */
    public boolean canDoComposite() throws ThetaApplicationException
    {
        // - In case of Theta SC retail version 1.20 or later, Composite shooting at firmware level
        // - In case of Theta S retail version 1.60 or later, Composite shooting at firmware level
        // - In case of Theta V, composite shooting not supported
        return (irb != null) && ((irb == null) || !isThetaV()) &&
                !((irb.getModel().equals("RICOH THETA SC")) ?
                        (isFirmUnder(SC_FIRMVERSION_0120)) :
                        (isFirmUnder(S_FIRMVERSION_0160)));
    }

    /**
     * Whether or not this camera is capable of setting color temperature for still images, or not
     *
     * @return Returns true if this camera can set color temperature for still images, or false if it cannot
     */
    public boolean canSetColorTemperatureImage() throws ThetaApplicationException
    {
        // RICOH THETA V supports color temperature setting.
        // In case of Theta SC of retail version 1.20 or later, or Theta S of retail version 1.82 or later,
        // Support color temperature setting
        if (irb == null) {
            return false;
        }
        String modelName = irb.getModel();
        // Model names are matched exactly. The V model supports this on any firmware, so no
        // version check is made for it.
        if (modelName.equals("RICOH THETA V")) {
            return true;
        } else if (modelName.equals("RICOH THETA SC")) {
            // SC versions use the two-block form, so "01.20" or later qualifies.
            return !(isFirmUnder(SC_FIRMVERSION_0120));
        }
        // Any model that is neither V nor SC is treated as S and needs "01.82" or later.
        return !(isFirmUnder(S_FIRMVERSION_0182));
    }

    /**
     * Whether or not this camera is capable of setting color temperature for movies, or not
     *
     * @return Returns true if this camera can set color temperature for movies, or false if it cannot
     */
    public boolean canSetColorTemperatureMovie() throws ThetaApplicationException
    {
        // In case of RICOH THETA V
        return ((irb != null) && irb.getModel().equals("RICOH THETA V") && !isFirmUnder(V_FIRMVERSION_1101));
    }

    /**
     * Whether or not this camera is capable of taking my setting, or not
     *
     * @return Returns true if this camera can take my setting, or false if it cannot
     */
    public boolean canDoMySetting() throws ThetaApplicationException
    {
        // The null test must come first because isThetaV reads irb. The thresholds are: V needs
        // 2.30.1, SC needs 01.20, and any other model needs 01.82.
        return !((irb == null)||
                 ((isThetaV() ?
                         (isFirmUnder(V_FIRMVERSION_2301)) :
                    ((irb.getModel()).equals("RICOH THETA SC") ?
                            (isFirmUnder(SC_FIRMVERSION_0120)):
                            (isFirmUnder(S_FIRMVERSION_0182))))));
    }

    /**
     * Whether or not this camera is capable of taking bracket photos, or not
     *
     * @return Returns true if this camera can take bracket photos, or false if it cannot
     */
    public boolean canDoBracket() throws ThetaApplicationException
    {
        // A non-null V body always passes. SC needs 01.20 and any other model needs 01.82.
        return !((irb == null) ||
                (((irb == null) || !isThetaV()) &&
                ((irb.getModel().equals("RICOH THETA SC")) ?
                        (isFirmUnder(SC_FIRMVERSION_0120)):
                        (isFirmUnder(S_FIRMVERSION_0182)))));
    }

    /**
     * Whether or not this camera is connect with Bluetooth, or not
     *
     * @return Returns true if this camera can use Bluetooth or not
     */
    public boolean canUseBle()
    {
        // Only the V model reports Bluetooth support.
        return ((irb != null) && isThetaV());
    }
    /**
     * Whether or not this camera is capable of changing still image size
     *
     * @return Returns true if this camera can change still image size
     */
    public boolean canChangeStillImageSize()
    {
        // Every model except V can change the still image size. Without camera info the
        // answer is false, as for the other checks.
        return (irb != null) && !isThetaV();
    }

    /**
     * Whether or not this camera is capable of using plugins
     *
     * @return Returns true if this camera can use plugins
     */
    public boolean canUsePlugin() throws ThetaApplicationException
    {
        // The model test must run before isFirmUnder. A three-block V threshold checked against a
        // two-block model would throw "Version format is invalid".
        return (irb != null && irb.getModel().equals("RICOH THETA V") && !isFirmUnder(V_FIRMVERSION_2101));
    }

    /**
     * Whether or not the firmware version obtained from "InfoResponseBody" is lower than the compared firmware version
     *
     * @param comparedFirmVersion  comparison firmware version
     * @return Returns true if the camera firmware version is lower than the compared one, or if it is unknown
     */
    private boolean isFirmUnder(String comparedFirmVersion) throws ThetaApplicationException
    {

        // An unknown firmware version counts as below every threshold, so a feature gated by
        // !isFirmUnder reports unavailable.
        if(irb.getFirmwareVersion() == null)
        {
            return true;
        }
        else
        {
            // split takes a regex, so the dot must be escaped. An unescaped "." matches every
            // character and leaves no blocks.
            String[] cameraFirmVersionValues = irb.getFirmwareVersion().split(FIRMVERSION_SEPARATOR);
            String[] comparedFirmVersionValues = comparedFirmVersion.split(FIRMVERSION_SEPARATOR);

            // The block count follows the camera model, and both strings must have exactly that
            // many blocks. S and SC use "01.82" style, V uses "2.30.1" style, and any mismatch
            // throws below.
            int count = FIRMVERSION_BLOCK_COUNT;
            if (isThetaV()) {
                count = V_FIRMVERSION_BLOCK_COUNT;
            }

            if(count == cameraFirmVersionValues.length && count == comparedFirmVersionValues.length)
            {
                // Blocks are compared numerically from left to right. For example, "01.60" against
                // "01.82": 1 equals 1, then 60 < 82, so the camera is under.
                for(int i  = 0; i < count; i++) {

                    int firmVersionValue;
                    int comparedFirmVersionValue;

                    try {
                        // Leading zeros are harmless here, since "01" parses to 1.
                        firmVersionValue = Integer.parseInt(cameraFirmVersionValues[i]);
                        comparedFirmVersionValue = Integer.parseInt(comparedFirmVersionValues[i]);
                    } catch (NumberFormatException e) {
                        Log.e("FirmVersion","Failed to parse firm version.", e);
                        // A non-numeric block is logged and then surfaced as the checked
                        // application exception.
                        throw new ThetaApplicationException(e.getMessage(), e);
                    }

                    if (firmVersionValue != comparedFirmVersionValue) {
                        // The first differing block decides the result. For example, camera
                        // "2.10.1" against "2.30.1" gives 10 < 30, so this returns true.
                        return (!(comparedFirmVersionValue <= firmVersionValue));
                    }
                }
                // All blocks are equal, so an exactly matching version counts as supported and
                // thresholds are inclusive.
                return false;
            }
            else
            {
                throw new ThetaApplicationException("Version format is invalid");
            }

        }
    }
    /**
     * Whether or not this camera is theta V
     *
     * @return Returns true if this camera is theta V
     */
    public boolean isThetaV()
    {
        // The model string must match "RICOH THETA V" exactly, and irb must be non-null here.
        return (irb.getModel()).equals("RICOH THETA V");
    }

    /**
     * Whether or not this camera is capable of setting video stitching
     *
     * @return Returns true if this camera can set video stitching
     */
    public boolean canSetVideoStitching()throws ThetaApplicationException
    {
        // Checking the model before isFirmUnder keeps the three-block threshold away from
        // two-block models.
        return ((irb != null) && irb.getModel().equals("RICOH THETA V") && !isFirmUnder(V_FIRMVERSION_1101));
    }

    /**
     * Whether or not to do CL mode shooting
     *
     * @return Returns true if this camera can do CL mode shooting
     */
    public boolean canCLMode() throws  ThetaApplicationException
    {
       // CL mode needs a V body on 2.00.2 or later. The model check comes first for the same
       // format reason.
       return ((irb != null) && irb.getModel().equals("RICOH THETA V") && !isFirmUnder(V_FIRMVERSION_2002));
    }

}
