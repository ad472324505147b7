/*
 * Maps camera settings between one- or two-byte codes, numeric ids and text labels, using one
 * nested enum per setting, such as shutter speed, ISO, white balance, exposure compensation, UTC
 * offset, file format and capture mode. Each enum stores its code and labels in fields that only
 * its constructor assigns. Each enum also offers static lookups that scan values() in declaration
 * order and return the first match, or null when nothing matches. No lookup depends on another, so
 * callers can use them in any order.
 */
package com.galvitro.lib.ble.entity;

/**
 * Serves only as a namespace with no fields or methods of its own, so callers refer to the nested
 * enums as OptionsTable.ShutterSpeed and so on.
 */
public class OptionsTable {

    /**
     * Lists 62 shutter speeds with consecutive codes 0x00 through 0x3D. The id is the speed as a
     * fraction, and the name writes that fraction with an underscore in place of a slash, so
     * SPEED1_250 has code 0x15, id 0.004 and name "1_250".
     */
    public enum ShutterSpeed {
        /**
         * The automatic setting uses code 0 and id 0, so both idOf(0) and valueOf((byte) 0) return
         * it.
         */
        SPEEDAUTO((byte) 0x00, 0, "auto"),
        SPEED1_25000((byte) 0x01, 1d / 25000d, "1_25000"),
        SPEED1_20000((byte) 0x02, 1d / 20000d, "1_20000"),
        SPEED1_16000((byte) 0x03, 1d / 16000d, "1_16000"),
        SPEED1_12500((byte) 0x04, 1d / 12500d, "1_12500"),
        SPEED1_10000((byte) 0x05, 1d / 10000d, "1_10000"),
        SPEED1_8000((byte) 0x06, 1d / 8000d, "1_8000"),
        SPEED1_6400((byte) 0x07, 1d / 6400d, "1_6400"),
        SPEED1_5000((byte) 0x08, 1d / 5000d, "1_5000"),
        SPEED1_4000((byte) 0x09, 1d / 4000d, "1_4000"),
        SPEED1_3200((byte) 0x0A, 1d / 3200d, "1_3200"),
        SPEED1_2500((byte) 0x0B, 1d / 2500d, "1_2500"),
        SPEED1_2000((byte) 0x0C, 1d / 2000d, "1_2000"),
        SPEED1_1600((byte) 0x0D, 1d / 1600d, "1_1600"),
        SPEED1_1250((byte) 0x0E, 1d / 1250d, "1_1250"),
        SPEED1_1000((byte) 0x0F, 1d / 1000d, "1_1000"),
        SPEED1_800((byte) 0x10, 1d / 800d, "1_800"),
        SPEED1_640((byte) 0x11, 1d / 640d, "1_640"),
        SPEED1_500((byte) 0x12, 1d / 500d, "1_500"),
        SPEED1_400((byte) 0x13, 1d / 400d, "1_400"),
        SPEED1_320((byte) 0x14, 1d / 320d, "1_320"),
        SPEED1_250((byte) 0x15, 1d / 250d, "1_250"),
        SPEED1_200((byte) 0x16, 1d / 200d, "1_200"),
        SPEED1_160((byte) 0x17, 1d / 160d, "1_160"),
        SPEED1_125((byte) 0x18, 1d / 125d, "1_125"),
        SPEED1_100((byte) 0x19, 1d / 100d, "1_100"),
        SPEED1_80((byte) 0x1A, 1d / 80d, "1_80"),
        /**
         * Some ids are written as truncated decimals instead of divisions. Because idOf compares
         * with ==, only the identical literal 0.01666666 finds SPEED1_60; the expression 1d / 60d
         * does not.
         */
        SPEED1_60((byte) 0x1B, 0.01666666, "1_60"),
        SPEED1_50((byte) 0x1C, 1d / 50d, "1_50"),
        SPEED1_40((byte) 0x1D, 1d / 40d, "1_40"),
        SPEED1_30((byte) 0x1E, 0.03333333, "1_30"),
        SPEED1_25((byte) 0x1F, 1d / 25d, "1_25"),
        SPEED1_20((byte) 0x20, 1d / 20d, "1_20"),
        SPEED1_15((byte) 0x21, 0.06666666, "1_15"),
        SPEED1_13((byte) 0x22, 0.07692307, "1_13"),
        SPEED1_10((byte) 0x23, 1d / 10d, "1_10"),
        SPEED1_8((byte) 0x24, 1d / 8d, "1_8"),
        SPEED1_6((byte) 0x25, 0.16666666, "1_6"),
        SPEED1_5((byte) 0x26, 1d / 5d, "1_5"),
        SPEED1_4((byte) 0x27, 1d / 4d, "1_4"),
        SPEED1_3((byte) 0x28, 0.33333333, "1_3"),
        /**
         * The digits before the underscore are the numerator: SPEED2_5 is 2/5 = 0.4, while
         * SPEED5_2 further down is 5/2 = 2.5.
         */
        SPEED2_5((byte) 0x29, 2d / 5d, "2_5"),
        SPEED1_2((byte) 0x2A, 1d / 2d, "1_2"),
        SPEED5_8((byte) 0x2B, 5d / 8d, "5_8"),
        SPEED10_13((byte) 0x2C, 0.76923076, "10_13"),
        SPEED1((byte) 0x2D, 1d, "1"),
        SPEED13_10((byte) 0x2E, 13d / 10d, "13_10"),
        SPEED8_5((byte) 0x2F, 8d / 5d, "8_5"),
        SPEED2((byte) 0x30, 2d, "2"),
        SPEED5_2((byte) 0x31, 5d / 2d, "5_2"),
        SPEED16_5((byte) 0x32, 16d / 5d, "16_5"),
        SPEED4((byte) 0x33, 4d, "4"),
        SPEED5((byte) 0x34, 5d, "5"),
        SPEED6((byte) 0x35, 6d, "6"),
        SPEED8((byte) 0x36, 8d, "8"),
        SPEED10((byte) 0x37, 10d, "10"),
        SPEED13((byte) 0x38, 13d, "13"),
        SPEED15((byte) 0x39, 15d, "15"),
        SPEED20((byte) 0x3A, 20d, "20"),
        SPEED25((byte) 0x3B, 25d, "25"),
        SPEED30((byte) 0x3C, 30d, "30"),
        SPEED60((byte) 0x3D, 60d, "60");

        /**
         * The code is matched by valueOf, the fractional value by idOf and the label by nameOf.
         * getName returns this name field, not Enum.name(), which would give the identifier
         * "SPEED1_250" instead of "1_250".
         */
        private byte value;
        private double id;
        private String name;
        private ShutterSpeed(byte value, double id, String name) {
            this.value = value;
            this.id = id;
            this.name = name;
        }
        public byte getValue() {
            return value;
        }
        public double getId() { return id; }
        public String getName() { return name; }
        /**
         * Overloads the valueOf(String) that the compiler generates. Because the parameter is a
         * byte, an int literal needs a cast, as in valueOf((byte) 0x15), which returns SPEED1_250.
         * Unknown codes, such as 0x3E or any negative byte, return null instead of throwing.
         */
        public static ShutterSpeed valueOf(byte value) {
            for (ShutterSpeed speed : values()) {
                if (speed.getValue() == value) {
                    return speed;
                }
            }
            return null;
        }
        /**
         * Matches by exact double equality, so SPEED1_250 is found by 1d / 250d, the same
         * expression it was built from. A nearby value such as 0.0040001 returns null.
         */
        public static ShutterSpeed idOf(double id) {
            for (ShutterSpeed speed : values()) {
                if (speed.getId() == id) {
                    return speed;
                }
            }
            return null;
        }
        /**
         * Compares the stored label with equals, so matching is case-sensitive: "1_250" returns
         * SPEED1_250, while "1/250" or null returns null.
         */
        public static ShutterSpeed nameOf(String name) {
            for (ShutterSpeed speed : values()) {
                if (speed.getName().equals(name)) {
                    return speed;
                }
            }
            return null;
        }
    }

    /**
     * White balance presets with codes 0x00 to 0x0a. Some labels begin with an underscore, and
     * nameOf matches them exactly as written.
     */
    public enum WhiteBalance {
        AUTO((byte) 0x00, "auto"),
        DAYLIGHT((byte) 0x01, "daylight"),
        SHADE((byte) 0x02, "shade"),
        CLOUDINESS((byte) 0x03, "cloudy-daylight"),
        INCANDESCENT_LAMP1((byte) 0x04, "incandescent"),
        INCANDESCENT_LAMP2((byte) 0x05, "_warmWhiteFluorescent"),
        FLUORESCENT_LAMP1((byte) 0x06, "_dayLightFluorescent"),
        FLUORESCENT_LAMP2((byte) 0x07, "_dayWhiteFluorescent"),
        FLUORESCENT_LAMP3((byte) 0x08, "fluorescent"),
        FLUORESCENT_LAMP4((byte) 0x09, "_bulbFluorescent"),
        COLOR_TEMPERATURE((byte) 0x0a, "_colorTemperature");

        private byte value;
        private String name;
        private WhiteBalance(byte value, String name) {
            this.value = value;
            this.name = name;
        }
        public byte getValue() {
            return value;
        }
        public String getName() { return name; }
        /**
         * A linear scan that returns the preset with the given code, or null for a code outside
         * 0x00 to 0x0a, such as 0x0b.
         */
        public static WhiteBalance valueOf(byte value) {
            for (WhiteBalance balance : values()) {
                if (balance.getValue() == value) {
                    return balance;
                }
            }
            return null;
        }
        /**
         * An exact, case-sensitive match on the label, so "cloudy-daylight" returns CLOUDINESS
         * while "cloudiness" returns null.
         */
        public static WhiteBalance nameOf(String name) {
            for (WhiteBalance balance : values()) {
                if (balance.getName().equals(name)) {
                    return balance;
                }
            }
            return null;
        }
    }

    /**
     * Color temperatures from 2500 to 10000 in steps of 100, 76 constants in all. The code is the
     * number itself as a short, which holds values up to 32767, and the name is the same number as
     * text.
     */
    public enum ColorTemperature {
        TEMPERATURE2500((short) 2500, "2500"),
        TEMPERATURE2600((short) 2600, "2600"),
        TEMPERATURE2700((short) 2700, "2700"),
        TEMPERATURE2800((short) 2800, "2800"),
        TEMPERATURE2900((short) 2900, "2900"),
        TEMPERATURE3000((short) 3000, "3000"),
        TEMPERATURE3100((short) 3100, "3100"),
        TEMPERATURE3200((short) 3200, "3200"),
        TEMPERATURE3300((short) 3300, "3300"),
        TEMPERATURE3400((short) 3400, "3400"),
        TEMPERATURE3500((short) 3500, "3500"),
        TEMPERATURE3600((short) 3600, "3600"),
        TEMPERATURE3700((short) 3700, "3700"),
        TEMPERATURE3800((short) 3800, "3800"),
        TEMPERATURE3900((short) 3900, "3900"),
        TEMPERATURE4000((short) 4000, "4000"),
        TEMPERATURE4100((short) 4100, "4100"),
        TEMPERATURE4200((short) 4200, "4200"),
        TEMPERATURE4300((short) 4300, "4300"),
        TEMPERATURE4400((short) 4400, "4400"),
        TEMPERATURE4500((short) 4500, "4500"),
        TEMPERATURE4600((short) 4600, "4600"),
        TEMPERATURE4700((short) 4700, "4700"),
        TEMPERATURE4800((short) 4800, "4800"),
        TEMPERATURE4900((short) 4900, "4900"),
        TEMPERATURE5000((short) 5000, "5000"),
        TEMPERATURE5100((short) 5100, "5100"),
        TEMPERATURE5200((short) 5200, "5200"),
        TEMPERATURE5300((short) 5300, "5300"),
        TEMPERATURE5400((short) 5400, "5400"),
        TEMPERATURE5500((short) 5500, "5500"),
        TEMPERATURE5600((short) 5600, "5600"),
        TEMPERATURE5700((short) 5700, "5700"),
        TEMPERATURE5800((short) 5800, "5800"),
        TEMPERATURE5900((short) 5900, "5900"),
        TEMPERATURE6000((short) 6000, "6000"),
        TEMPERATURE6100((short) 6100, "6100"),
        TEMPERATURE6200((short) 6200, "6200"),
        TEMPERATURE6300((short) 6300, "6300"),
        TEMPERATURE6400((short) 6400, "6400"),
        TEMPERATURE6500((short) 6500, "6500"),
        TEMPERATURE6600((short) 6600, "6600"),
        TEMPERATURE6700((short) 6700, "6700"),
        TEMPERATURE6800((short) 6800, "6800"),
        TEMPERATURE6900((short) 6900, "6900"),
        TEMPERATURE7000((short) 7000, "7000"),
        TEMPERATURE7100((short) 7100, "7100"),
        TEMPERATURE7200((short) 7200, "7200"),
        TEMPERATURE7300((short) 7300, "7300"),
        TEMPERATURE7400((short) 7400, "7400"),
        TEMPERATURE7500((short) 7500, "7500"),
        TEMPERATURE7600((short) 7600, "7600"),
        TEMPERATURE7700((short) 7700, "7700"),
        TEMPERATURE7800((short) 7800, "7800"),
        TEMPERATURE7900((short) 7900, "7900"),
        TEMPERATURE8000((short) 8000, "8000"),
        TEMPERATURE8100((short) 8100, "8100"),
        TEMPERATURE8200((short) 8200, "8200"),
        TEMPERATURE8300((short) 8300, "8300"),
        TEMPERATURE8400((short) 8400, "8400"),
        TEMPERATURE8500((short) 8500, "8500"),
        TEMPERATURE8600((short) 8600, "8600"),
        TEMPERATURE8700((short) 8700, "8700"),
        TEMPERATURE8800((short) 8800, "8800"),
        TEMPERATURE8900((short) 8900, "8900"),
        TEMPERATURE9000((short) 9000, "9000"),
        TEMPERATURE9100((short) 9100, "9100"),
        TEMPERATURE9200((short) 9200, "9200"),
        TEMPERATURE9300((short) 9300, "9300"),
        TEMPERATURE9400((short) 9400, "9400"),
        TEMPERATURE9500((short) 9500, "9500"),
        TEMPERATURE9600((short) 9600, "9600"),
        TEMPERATURE9700((short) 9700, "9700"),
        TEMPERATURE9800((short) 9800, "9800"),
        TEMPERATURE9900((short) 9900, "9900"),
        TEMPERATURE10000((short) 10000, "10000");

        private short value;
        private String name;
        private ColorTemperature(short value, String name) {
            this.value = value;
            this.name = name;
        }
        public short getValue() { return value; }
        public String getName() { return name; }
        /**
         * Only exact multiples of 100 within the range match: valueOf((short) 5600) returns
         * TEMPERATURE5600, while 5650 or 2400 returns null. An int argument needs a cast to short.
         */
        public static ColorTemperature valueOf(short value) {
            for (ColorTemperature temperature : values()) {
                if (temperature.getValue() == value) {
                    return temperature;
                }
            }
            return null;
        }
        /**
         * Matches the decimal text with no unit or padding, so "6500" finds TEMPERATURE6500 while
         * "6500K" or " 6500" returns null.
         */
        public static ColorTemperature nameOf(String name) {
            for (ColorTemperature temperature : values()) {
                if (temperature.getName().equals(name)) {
                    return temperature;
                }
            }
            return null;
        }
    }

    /**
     * ISO steps where the short code equals the numeric id written in hex: 0x0C80 is 3200 and
     * 0x007D is 125. The automatic setting uses 0 for both.
     */
    public enum Iso {
        ISOAUTO((short) 0x0000, 0, "AUTO"),
        /**
         * ISO64 and ISO80 carry the names "64" and "80", so every constant has its own name. The
         * code also differs per constant (0x0040, 0x0050, 0x0064).
         */
        ISO64((short) 0x0040, 64, "64"),
        ISO80((short) 0x0050, 80, "80"),
        ISO100((short) 0x0064, 100, "100"),
        ISO125((short) 0x007D, 125, "125"),
        ISO160((short) 0x00A0, 160, "160"),
        ISO200((short) 0x00C8, 200, "200"),
        ISO250((short) 0x00FA, 250, "250"),
        ISO320((short) 0x0140, 320, "320"),
        ISO400((short) 0x0190, 400, "400"),
        ISO500((short) 0x01F4, 500, "500"),
        ISO640((short) 0x0280, 640, "640"),
        ISO800((short) 0x0320, 800, "800"),
        ISO1000((short) 0x03E8, 1000, "1000"),
        ISO1250((short) 0x04E2, 1250, "1250"),
        ISO1600((short) 0x0640, 1600, "1600"),
        ISO2000((short) 0x07D0, 2000, "2000"),
        ISO2500((short) 0x09C4, 2500, "2500"),
        ISO3200((short) 0x0C80, 3200, "3200");

        /**
         * The code and id hold the same number in different types; the code is matched by valueOf
         * and the id by idOf.
         */
        private short value;
        private int id;
        private String name;
        private Iso(short value, int id, String name) {
            this.value = value;
            this.id = id;
            this.name = name;
        }
        public short getValue() {
            return value;
        }
        public int getId() { return id; }
        public String getName() { return name; }
        /**
         * Takes the short code, so valueOf((short) 0x0190) returns ISO400. Values between steps,
         * such as 300, return null.
         */
        public static Iso valueOf(short value) {
            for (Iso iso : values()) {
                if (iso.getValue() == value) {
                    return iso;
                }
            }
            return null;
        }
        /**
         * Runs the same search as valueOf but on the int id. Since each code equals its id,
         * idOf(400) and valueOf((short) 400) return the same constant.
         */
        public static Iso idOf(int id) {
            for (Iso iso : values()) {
                if (iso.getId() == id) {
                    return iso;
                }
            }
            return null;
        }
        /**
         * Returns the first match in declaration order. The names are distinct, so "100" finds
         * ISO100. Matching is case-sensitive, so
         * "auto" finds nothing while "AUTO" finds ISOAUTO. A null name returns null, because
         * equals(null) is false.
         */
        public static Iso nameOf(String name) {
            for (Iso iso : values()) {
                if (iso.getName().equals(name)) {
                    return iso;
                }
            }
            return null;
        }
    }

    /**
     * Exposure programs with the non-contiguous codes 1, 2, 4 and 9. Codes 0, 3 and the others in
     * between have no constant, so valueOf returns null for them.
     */
    public enum ExposureProgram {
        MANUAL((byte) 0x01, "Manual"),
        NORMAL_PROGRAM((byte) 0x02, "Normal program"),
        SHUTTER_PRIORITY((byte) 0x04, "Shutter priority"),
        ISO_PRIORITY((byte) 0x09, "ISO priority");

        private byte value;
        private String name;
        private ExposureProgram(byte value, String name) {
            this.value = value;
            this.name = name;
        }
        public byte getValue() {
            return value;
        }
        public String getName() { return name; }
        public static ExposureProgram valueOf(byte value) {
            for (ExposureProgram program : values()) {
                if (program.getValue() == value) {
                    return program;
                }
            }
            return null;
        }
        /**
         * The labels contain spaces and capitals, and the match is exact: "Shutter priority" finds
         * SHUTTER_PRIORITY while "shutter priority" returns null.
         */
        public static ExposureProgram nameOf(String name) {
            for (ExposureProgram program : values()) {
                if (program.getName().equals(name)) {
                    return program;
                }
            }
            return null;
        }
    }

    /**
     * Exposure compensation from -2.0 to +2.0 in 13 steps. The byte code is the signed step index
     * from -6 to 6, with negative steps written in two's-complement hex.
     */
    public enum ExposureCompensation {
        /**
         * (byte) 0xFA is -6, so this step sits six below zero. 0xFF is -1, giving -0.3, and the
         * codes then count up from 0x00 to 0x06, which gives +2.0.
         */
        EV_20((byte) 0xFA, (double) -2.0, "-2.0"),
        EV_17((byte) 0xFB, (double) -1.7, "-1.7"),
        EV_13((byte) 0xFC, (double) -1.3, "-1.3"),
        EV_10((byte) 0xFD, (double) -1.0, "-1.0"),
        EV_07((byte) 0xFE, (double) -0.7, "-0.7"),
        EV_03((byte) 0xFF, (double) -0.3, "-0.3"),
        /**
         * Zero is the only step whose name has no decimal place.
         */
        EV0((byte) 0x00, (double) 0.0, "0"),
        EV03((byte) 0x01, (double) 0.3, "0.3"),
        EV07((byte) 0x02, (double) 0.7, "0.7"),
        EV10((byte) 0x03, (double) 1.0, "1.0"),
        EV13((byte) 0x04, (double) 1.3, "1.3"),
        EV17((byte) 0x05, (double) 1.7, "1.7"),
        EV20((byte) 0x06, (double) 2.0, "2.0");

        private byte value;
        private double id;
        private String name;
        private ExposureCompensation(byte value, double id, String name) {
            this.value = value;
            this.id = id;
            this.name = name;
        }
        public byte getValue() {
            return value;
        }
        public double getId() { return id; }
        public String getName() { return name; }
        /**
         * Either spelling of the byte works: valueOf((byte) 0xFD) and valueOf((byte) -3) pass the
         * same value, and both return EV_10. Codes such as 0x07 or 0xF9 return null.
         */
        public static ExposureCompensation valueOf(byte value) {
            for (ExposureCompensation compensation : values()) {
                if (compensation.getValue() == value) {
                    return compensation;
                }
            }
            return null;
        }
        /**
         * Compares the double exactly against the one-decimal ids, so idOf(-1.7) finds EV_17 but
         * idOf(-5d / 3d) returns null.
         */
        public static ExposureCompensation idOf(double id) {
            for (ExposureCompensation compensation : values()) {
                if (compensation.getId() == id) {
                    return compensation;
                }
            }
            return null;
        }
        /**
         * Zero is named "0" while the other steps keep one decimal, so "0.0" returns null and
         * "1.0" returns EV10. Negative names carry the minus sign, as in "-0.7".
         */
        public static ExposureCompensation nameOf(String name) {
            for (ExposureCompensation compensation : values()) {
                if (compensation.getName().equals(name)) {
                    return compensation;
                }
            }
            return null;
        }
    }

    /**
     * UTC offsets keyed three ways. The value is the offset text with a sign and two-digit hours,
     * the id is the offset in hours as a double, and the name is a zone label string that some
     * constants leave empty.
     */
    public enum TimeZoneEnum {
        UTCMINUS12_00("-12:00",-12.00,"Etc/GMT+12"),
        UTCMINUS11_00("-11:00",-11.00,"Etc/GMT+11"),
        UTCMINUS10_00("-10:00",-10.00,"Pacific/Honolulu"),
        /**
         * Several constants share the same name string, so nameOf only ever returns the earliest
         * declared of them. The others can still be reached through tzValueOf or idOf.
         */
        UTCMINUS09_30("-09:30",-9.50,""),
        UTCMINUS09_00("-09:00",-9.00,"America/Anchorage"),
        UTCMINUS08_00("-08:00",-8.00,"America/Santa_Isabel"),
        UTCMINUS07_00("-07:00",-7.00,"America/Chihuahua"),
        UTCMINUS06_00("-06:00",-6.00,"America/Guatemala"),
        UTCMINUS05_00("-05:00",-5.00,"America/Bogota"),
        UTCMINUS04_30("-04:30",-4.50,"America/Caracas"),
        UTCMINUS04_00("-04:00",-4.00,"America/Halifax"),
        UTCMINUS03_30("-03:30",-3.50,"America/St_Johns"),
        UTCMINUS03_00("-03:00",-3.00,"America/Sao_Paulo"),
        UTCMINUS02_00("-02:00",-2.00,"Etc/GMT+2"),
        UTCMINUS01_00("-01:00",-1.00,"Atlantic/Cape_Verde"),
        UTCPLUS00_00("+00:00",0.00,"Africa/Casablanca"),
        UTCPLUS01_00("+01:00",1.00,"Europe/Berlin"),
        UTCPLUS02_00("+02:00",2.00,"Europe/Istanbul"),
        UTCPLUS03_00("+03:00",3.00,"Asia/Baghdad"),
        UTCPLUS03_30("+03:30",3.50,"Asia/Tehran"),
        UTCPLUS04_00("+04:00",4.00,"Europe/Moscow"),
        UTCPLUS04_30("+04:30",4.50,"Asia/Kabul"),
        UTCPLUS05_00("+05:00",5.00,"Asia/Tashkent"),
        UTCPLUS05_30("+05:30",5.50,"Asia/Colombo"),
        /**
         * Fractional ids express minutes as parts of an hour: 45 minutes is 0.75, so "+05:45" has
         * id 5.75 and "-09:30" has id -9.5.
         */
        UTCPLUS05_45("+05:45",5.75,"Asia/Kathmandu"),
        UTCPLUS06_00("+06:00",6.00,"Asia/Almaty"),
        UTCPLUS06_30("+06:30",6.50,"Asia/Rangoon"),
        UTCPLUS07_00("+07:00",7.00,"Asia/Bangkok"),
        UTCPLUS08_00("+08:00",8.00,"UTC+8:00"),
        UTCPLUS08_45("+08:45",8.75,"UTC+8:45"),
        UTCPLUS09_00("+09:00",9.00,"Asia/Irkutsk"),
        UTCPLUS09_30("+09:30",9.50,"Australia/Darwin"),
        UTCPLUS10_00("+10:00",10.00,"Australia/Hobart"),
        UTCPLUS10_30("+10:30",10.50,""),
        UTCPLUS11_00("+11:00",11.00,"Asia/Vladivostok"),
        UTCPLUS11_30("+11:30",11.50,""),
        UTCPLUS12_00("+12:00",12.00,"Etc/GMT-12"),
        UTCPLUS12_45("+12:45",12.75,""),
        UTCPLUS13_00("+13:00",13.00,"Pacific/Tongatapu"),
        UTCPLUS14_00("+14:00",14.00,"");

        /**
         * The value field is matched by tzValueOf, the id field by idOf and the name field by
         * nameOf. getName returns this name field, not Enum.name().
         */
        private String value;
        private double id;
        private String name;
        private TimeZoneEnum(String value, double id, String name) {
            this.value = value;
            this.id = id;
            this.name = name;
        }
        public String getValue() {
            return value;
        }
        public double getId() { return id; }
        public String getName() { return name; }
        /**
         * A method valueOf(String) would have the same signature as the one the compiler generates
         * for every enum and would not compile, hence a different name here. The offset text must
         * match exactly, so "+05:30" works but "5:30" or "+5:30" returns null.
         */
        public static TimeZoneEnum tzValueOf(String value) {
            for (TimeZoneEnum tze : values()) {
                if (tze.getValue().equals(value)) {
                    return tze;
                }
            }
            return null;
        }
        /**
         * Matches the hour value exactly. Quarter and half hours are exact in binary, so
         * idOf(5.75) finds UTCPLUS05_45 and idOf(-4.5) finds UTCMINUS04_30.
         */
        public static TimeZoneEnum idOf(double id) {
            for (TimeZoneEnum tze : values()) {
                if (tze.getId() == id) {
                    return tze;
                }
            }
            return null;
        }
        /**
         * Matches the zone label exactly; a label that no constant uses, or null, returns null.
         */
        public static TimeZoneEnum nameOf(String name) {
            for (TimeZoneEnum tze : values()) {
                if (tze.getName().equals(name)) {
                    return tze;
                }
            }
            return null;
        }
    }

    /**
     * Output formats, each with a code, a pixel width and height, a codec label and a type label.
     * The image entry has no codec.
     */
    public enum FileFormat {
        /**
         * The codec here is null, and nameOf treats that as matching any codec argument for this
         * width.
         */
        IMAGE((byte) 0x00, 5376, 2688, null, "jpeg"),
        VIDEO_4K_H264((byte) 0x01, 3840, 1920, "H.264/MPEG-4 AVC", "mp4"),
        VIDEO_4K_H265((byte) 0x02, 3840, 1920, "H.265/HEVC", "mp4"),
        VIDEO_2K_H264((byte) 0x03, 1920, 960, "H.264/MPEG-4 AVC", "mp4"),
        VIDEO_2K_H265((byte) 0x04, 1920, 960, "H.265/HEVC", "mp4");

        /**
         * All five fields are final and are set only in the constructor; the codec may be null.
         */
        private final byte value;
        private final int width;
        private final int height;
        private final String codec;
        private final String type;
        private FileFormat(byte value, int width, int height, String codec, String type) {
            this.value = value;
            this.width = width;
            this.height = height;
            this.codec = codec;
            this.type = type;
        }
        public byte getValue() {
            return value;
        }
        public int getWidth() { return width; }
        public int getHeight() { return height; }
        public String getCodec() { return codec; }
        public String getType() { return type; }
        /**
         * Looks up by code only, so valueOf((byte) 0x03) returns VIDEO_2K_H264, and codes above
         * 0x04 return null.
         */
        public static FileFormat valueOf(byte value) {
            for (FileFormat format : values()) {
                if (format.getValue() == value) {
                    return format;
                }
            }
            return null;
        }

        /**
         * Takes the first constant in declaration order whose width matches and whose codec is
         * null or equal to the argument. Height is not checked. Worked example: width 3840 with
         * "H.265/HEVC" skips VIDEO_4K_H264 because its codec differs and returns VIDEO_4K_H265.
         * Width 5376 returns IMAGE whatever codec is passed. Width 1920 with null or an unknown
         * codec returns null.
         */
        public static FileFormat nameOf(int width, String codec) {
            for (FileFormat format : values()) {
                int widthOfFileFormat = format.getWidth();
                String codecOfFileFormat = format.getCodec();
                if (widthOfFileFormat == width) {
                    // The null check comes first, so equals is never called on IMAGE's null codec.
                    // A null codec argument matches only a constant whose own codec is null, since
                    // equals(null) is false.
                    if (codecOfFileFormat == null || codecOfFileFormat.equals(codec)) {
                        return format;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Image filter settings with codes 0x00 to 0x03, and mixed-case labels that nameOf matches
     * exactly.
     */
    public enum Filter {
        OFF((byte) 0x00, "off"),
        NOISE_REDUCTION((byte) 0x01, "Noise Reduction"),
        HDR((byte) 0x02, "hdr"),
        DR((byte) 0x03, "DR Comp");

        private byte value;
        private String name;
        private Filter(byte value, String name) {
            this.value = value;
            this.name = name;
        }
        public byte getValue() {
            return value;
        }
        public String getName() { return name; }
        public static Filter valueOf(byte value) {
            for (Filter filter : values()) {
                if (filter.getValue() == value) {
                    return filter;
                }
            }
            return null;
        }
        /**
         * Matching is case-sensitive: "DR Comp" returns DR and "hdr" returns HDR, but "HDR"
         * returns null.
         */
        public static Filter nameOf(String name) {
            for (Filter filter : values()) {
                if (filter.getName().equals(name)) {
                    return filter;
                }
            }
            return null;
        }
    }

    /**
     * A two-state flag: code 0 is labelled "OFF" and code 1 is labelled "ON".
     */
    public enum BluetoothPowerStatus {
        BLE_OFF((byte) 0x00, "OFF"),
        BLE_ON((byte) 0x01, "ON");

        private byte value;
        private String name;
        private BluetoothPowerStatus(byte value, String name) {
            this.value = value;
            this.name = name;
        }
        public byte getValue() {
            return value;
        }
        public String getName() { return name; }
        public static BluetoothPowerStatus valueOf(byte value) {
            for (BluetoothPowerStatus status : values()) {
                if (status.getValue() == value) {
                    return status;
                }
            }
            return null;
        }
        /**
         * Only the upper-case labels match; "on" or "On" returns null.
         */
        public static BluetoothPowerStatus nameOf(String name) {
            for (BluetoothPowerStatus status : values()) {
                if (status.getName().equals(name)) {
                    return status;
                }
            }
            return null;
        }
    }

    /**
     * Delay steps whose codes run from 0 to 10 in order, so each constant's code equals the number
     * in its identifier.
     */
    public enum ExposureDelay {
        EX_DELAY_0((byte) 0x00),
        EX_DELAY_1((byte) 0x01),
        EX_DELAY_2((byte) 0x02),
        EX_DELAY_3((byte) 0x03),
        EX_DELAY_4((byte) 0x04),
        EX_DELAY_5((byte) 0x05),
        EX_DELAY_6((byte) 0x06),
        EX_DELAY_7((byte) 0x07),
        EX_DELAY_8((byte) 0x08),
        EX_DELAY_9((byte) 0x09),
        EX_DELAY_10((byte) 0x0A);

        private byte value;
        private ExposureDelay(byte value) {
            this.value = value;
        }
        public byte getValue() {
            return value;
        }
        /**
         * Unlike the other lookups this takes an int, so callers pass plain numbers without a
         * cast, and the byte code widens to int for the comparison. valueOf(7) returns EX_DELAY_7,
         * while 11, -1 or 256 returns null.
         */
        public static ExposureDelay valueOf(int value) {
            for (ExposureDelay delay : values()) {
                if (delay.getValue() == value) {
                    return delay;
                }
            }
            return null;
        }
    }

    /**
     * Two gain modes, each pairing a byte code with a web API string. Codes start at 1, so
     * valueOf((byte) 0) returns null.
     */
    public enum Gain {
        NORMAL_MODE((byte) 0x01, "normal"),
        MEGAVOLUME_MODE((byte)0x02, "megavolume");

        private final byte value;
        private final String webApiValue;

        private Gain(byte value, String webApiValue){
            this.value = value;
            this.webApiValue = webApiValue;
        }

        public byte getValue(){
            return value;
        }
        public String getWebApiValue(){ return webApiValue; }
        /**
         * Matches the web API string exactly: "megavolume" returns MEGAVOLUME_MODE, and null or
         * any other text returns null.
         */
        public static Gain nameOf(String webapiValue){
            for(Gain gain: values()){
                if(gain.getWebApiValue().equals(webapiValue)){
                    return gain;
                }
            }
            return null;
        }
        /**
         * Code 0x01 returns NORMAL_MODE and 0x02 returns MEGAVOLUME_MODE; any other byte returns
         * null.
         */
        public static Gain valueOf(byte value){
            for(Gain gain: values()) {
                if (gain.getValue() == value) {
                    return gain;
                }
            }
            return null;
        }
    }

    /**
     * Two stitching modes with codes 0 and 1, each paired with a web API string; the lookups work
     * as they do in Gain.
     */
    public enum VideoStitching {
        DUAL_FISH((byte) 0x00, "none"),
        EQUIRECTANGULAR((byte) 0x01, "ondevice");

        private final byte value;
        private final String webApiValue;

        private VideoStitching(byte value, String webApiValue) {
            this.value = value;
            this.webApiValue = webApiValue;
        }

        public byte getValue() { return value; }
        public String getWebApiValue(){ return webApiValue; }
        /**
         * "ondevice" returns EQUIRECTANGULAR and "none" returns DUAL_FISH. Matching is exact and
         * case-sensitive.
         */
        public static VideoStitching nameOf(String webapiValue) {
            for (VideoStitching stitching : values()) {
                if (stitching.getWebApiValue().equals(webapiValue)) {
                    return stitching;
                }
            }
            return null;
        }
        public static VideoStitching valueOf(byte value) {
            for (VideoStitching stitching : values()) {
                if (stitching.getValue() == value) {
                    return stitching;
                }
            }
            return null;
        }
    }

    /**
     * Capture modes with codes 0x00 to 0x03. IMAGE here is a separate constant from
     * FileFormat.IMAGE, with its own code and label, so static imports of both would make the bare
     * name ambiguous.
     */
    public enum CaptureMode {
        IMAGE((byte) 0x00, "image"),
        INTERVAL((byte) 0x01, "interval"),
        VIDEO((byte) 0x02, "video"),
        LIVE_STREAMING((byte) 0x03, "_liveStreaming");

        private byte value;
        private String name;
        private CaptureMode(byte value, String name) {
            this.value = value;
            this.name = name;
        }
        public byte getValue() {
            return value;
        }
        public String getName() { return name; }
        public static CaptureMode valueOf(byte value) {
            for (CaptureMode mode : values()) {
                if (mode.getValue() == value) {
                    return mode;
                }
            }
            return null;
        }
        /**
         * Matches the label exactly: "video" returns VIDEO, and "_liveStreaming", with its
         * underscore and capital S, returns LIVE_STREAMING.
         */
        public static CaptureMode nameOf(String name) {
            for (CaptureMode mode : values()) {
                if (mode.getName().equals(name)) {
                    return mode;
                }
            }
            return null;
        }
    }
}
