package com.galvitro.lib.rexif.entity;

public enum BoxType {

    /** File Type Compatibility box. data fiel type and compatibility information. */
    FTYP(0x66747970),
    
    /** media data box. */
    MDAT(0x6D646174),
    
    /** movie box. */
    MOOV(0x6D6F6F76),
    
    /** movie header box. */
    MVHD(0x6D766864),
    
    /** meta box. */
    META(0x6D657461),
    
    /** track box. */
    TRAK(0x7472616B),
    
    /** user data box. */
    UDTA(0x75647461),
    
    /** handler reference box. */
    HDLR(0x68646C72),
    
    KEYS(0x6b657973),
    
    ILST(0x696C7374),
    
    /** track header box. */
    TKHD(0x746B6864),
    
    /** media box. */
    MDIA(0x6D646961),
    
    /** media header box. */
    MDHD(0x6D646864),
    
    /** media information box. */
    MINF(0x6D696E66),
    
    /** video media header box. */
    VMHD(0x766D6864),
    
    /** sound media header box. */
    SMHD(0x736D6864),
    
    /** data information box. */
    DINF(0x64696E66),
    
    /** data reference box. */
    DREF(0x64726566),
    
    /** sample table box. */
    STBL(0x7374626C),
    
    /** sample description box. */
    STSD(0x73747364),
    
    /** decoding time to sample box. */
    STTS(0x73747473),
    
    /** sync sample box. */
    STSS(0x73747373),
    
    /** sample size boxes. */
    STSZ(0x7374737A),
    
    /** chunk offset box. */
    STSO(0x7374636F),
    
    /** sample to chunk box. */
    STSC(0x73747363),
    
    /** chunk offset box(64bit). */
    OC64(0x636F3634),
    
    /** sowt box. */
    SWOT(0x736F7774),
    
    /** ESDS box. */
    ESDS(0x65736473),
    
    /** Spherical Video V2 SA3D box. */
    SA3D(0x53413344),
    
    /** THETA metadata box. */
    RTHU(0x52544855),
    
    /** THETA metadata box. */
    RMKN(0x524D4B4E),
    
    /** THETA metadata box. */
    RDT1(0x52445431),
    
    /** THETA metadata box. */
    RDT2(0x52445432),
    
    /** THETA metadata box. */
    RDT3(0x52445433),
    
    /** THETA metadata box. */
    RDT4(0x52445434),
    
    /** THETA metadata box. */
    RDT5(0x52445435),
    
    /** THETA metadata box. */
    RDT6(0x52445436),
    
    /** THETA metadata box. */
    RDT7(0x52445437),
    
    /** THETA metadata box. */
    RDT8(0x52445438),
    
    /** THETA metadata box. */
    RDT9(0x52445439),
    
    /** THETA sensor data box. */
    RDTA(0x52445441),
    
    /** THETA sensor data box. */
    RDTB(0x52445442),
    
    /** THETA sensor data box. */
    RDTC(0x52445443),
    
    /** THETA sensor data box. */
    RDTD(0x52445444),
    
    /** THETA metadata box. */
    RDTE(0x52445445),
    
    /** user data @mod box. */
    AMOD(0x406d6F64),
    
    /** user data @swr box. */
    ASWR(0x40737772),
    
    /** user data @day box. */
    ADAY(0x40646179),
    
    /** user data @xyz box. */
    AXYZ(0x4078797A),
    
    /** user data @mak box. */
    AMAK(0x406D616B),
    
    UNKNOWN(0x0);
    
    private int type;
    
    BoxType(int type) {
        this.type = type;
    }
    
    public static BoxType getFromValue(int type) {
        for(BoxType t : values()){
            if(t.type == type){
                return t;
            }
        }
        return UNKNOWN;
    }
}
