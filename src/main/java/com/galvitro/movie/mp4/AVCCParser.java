/*
 * Pulls video_full_range_flag out of an H.264 sequence parameter set by reading it field by field
 * through BitBuffer. readVideoFullRangeFlagFromSPS reads the NAL header and SPS fields in stream
 * order. It hands the profile-dependent chroma and scaling block, the VUI and the HRD blocks to
 * helpers that read fields only to move the shared bit position forward. Each step must consume
 * exactly the bits its syntax defines, or every later field is read from the wrong place.
 */
package com.galvitro.movie.mp4;

import java.nio.ByteBuffer;

class AVCCParser {

    private AVCCParser() {}

    /**
     * Carries no message or cause; it marks a nonzero forbidden bit, nonzero reserved bits, or a
     * set bit after the RBSP stop bit.
     */
    public static class ParserException extends Exception { }

    /**
     * Parse SPS and return its video_full_range_flag.
     */
    public static boolean readVideoFullRangeFlagFromSPS(final ByteBuffer sps) throws ParserException {

        final boolean fullRange;
        // The wrapper moves sps's own position forward as whole bytes are consumed, which is what
        // lets the trailing-bit loop below test sps.hasRemaining().
        final BitBuffer buffer = BitBuffer.wrap(sps);

        // nalu
        int zero = (int)buffer.getUnsigned(1);
        // The first bit of a NAL header must be zero.
        if(0 != zero) throw new ParserException();

        // nal_ref_idc and nal_unit_type are read only to get past the one-byte NAL header; neither
        // value is checked.
        int ref_idc = (int)buffer.getUnsigned(2); // nal_ref_idc
        int type = (int)buffer.getUnsigned(5); // nal_unit_type

        // # h.264 sps
        int profileIdc = (int)buffer.getUnsigned(8);

        boolean constraintSet0Flag = (buffer.getUnsigned(1) != 0);
        boolean constraintSet1Flag = (buffer.getUnsigned(1) != 0);
        boolean constraintSet2Flag = (buffer.getUnsigned(1) != 0);
        boolean constraintSet3Flag = (buffer.getUnsigned(1) != 0);
        int reserved_zero_4bits = (int)buffer.getUnsigned(4);  // reserved_zero_4bits shall equal 0
        if(0 != reserved_zero_4bits) throw new ParserException();
        int levelIdc = (int)buffer.getUnsigned(8);
        int seqParameterSetId = (int)buffer.getGolomb();

        // Only these profile_idc values carry the chroma format, bit depth and scaling matrix
        // block; for any other profile the next field is log2_max_frame_num_minus4.
        switch(profileIdc) {
            case 44:
            case 83:
            case 86:
            case 100:
            case 110:
            case 118:
            case 122:
            case 128:
            case 138:
            case 244:
                skipHighProfileSpec(buffer);
                break;
        }

        long log2MaxFrameNumMinus4 = buffer.getGolomb();

        // pic_order_cnt_type decides what follows: type 0 has one ue(v) value, type 1 has a flag,
        // two offsets and a counted list, and any other type has nothing here. A signed Exp-Golomb
        // code is laid out like an unsigned one and only its value is mapped differently, so
        // reading the type 1 offsets with getGolomb still consumes the right number of bits.
        long picOrderCntType = buffer.getGolomb();
        // # TYPE 0
        if(picOrderCntType == 0) {
            buffer.getGolomb();

        } else if(picOrderCntType == 1) {

            // # TYPE 1
            boolean deltaPicOrderAlwaysZeroFlag = (buffer.getUnsigned(1) != 0);
            long offsetForNonRefPic = buffer.getGolomb();
            long offsetForRefFramePic = buffer.getGolomb();
            long numRefFramesInPicOrderCntCycle = buffer.getGolomb();
            // The loop count comes straight from the stream, one ue(v) per reference frame in the
            // cycle.
            for(int i = 0; i < numRefFramesInPicOrderCntCycle; i++) {
                buffer.getGolomb();
            }
        }

        long numRefFrames = buffer.getGolomb();
        boolean gapsInFrameNumValueAllowedFlag = (buffer.getUnsigned(1) != 0);
        long picWidthInMbsMinus1 = buffer.getGolomb();
        long pictHeightInMapUnitsMinus1 = buffer.getGolomb();

        boolean frameMbsOnlyFlag = buffer.getUnsigned(1) != 0;
        if(!frameMbsOnlyFlag) {
            boolean mbAdaptiveFrameFieldFlag = (buffer.getUnsigned(1) != 0);
        }

        boolean direct_8x8_inference_flag = (buffer.getUnsigned(1) != 0);
        boolean frame_cropping_flag = (buffer.getUnsigned(1) != 0);
        // The four crop offsets are present only when frame_cropping_flag is set.
        if(frame_cropping_flag) {

            long frameCropLeftOffset = buffer.getGolomb();
            long frameCropRightOffset = buffer.getGolomb();
            long frameCropTopOffset = buffer.getGolomb();
            long frameCropBottomOffset = buffer.getGolomb();
        }

        boolean vui_parameters_preset_flag = (buffer.getUnsigned(1) != 0);
        // Without VUI there is no video signal type, so the result defaults to false.
        if(vui_parameters_preset_flag) {

            fullRange = readVideoFullRangeFlagFromVUI(buffer);
        }
        else {
            fullRange = false;
        }

        // Every bit left in sps after the stop bit must be zero. Because BitBuffer advances sps
        // only after a full byte, the loop also reads the rest of the current byte: if three bits
        // of the last byte are used, it reads the remaining five and then any whole bytes after
        // them.
        boolean rbsp_stop_one_bit = (buffer.getUnsigned(1) != 0); //shall equal 1
        // though only rbsp_trailing_bits should be left
        while(sps.hasRemaining()) {
            zero = (int)buffer.getUnsigned(1);
            if(zero != 0) throw new ParserException();
        }
        return fullRange;
    }

    /**
     * Reads chroma_format_idc, a separate colour plane flag only when that value is 3, two bit
     * depths, the transform bypass flag and an optional scaling matrix.
     */
    private static void skipHighProfileSpec(final BitBuffer buffer) {
        final long chromaFormatIdc = buffer.getGolomb();
        if(chromaFormatIdc == 3) {
            final boolean separateColourPlaneFlag = (buffer.getUnsigned(1) != 0);
        }

        final long bitDepthLuma_minus8 = buffer.getGolomb();
        final long bitDepthChroma_minus8 = buffer.getGolomb();
        final boolean qpprime_y_zero_transform_bypass_flag = (buffer.getUnsigned(1) != 0);
        final boolean seq_scaling_matrix_present_flag = (buffer.getUnsigned(1) != 0);
        if(seq_scaling_matrix_present_flag) {

            // Chroma format 3 signals twelve scaling lists; every other format signals eight.
            skipScalingMatrix(buffer, (chromaFormatIdc != 3) ? 8 : 12);
        }
    }

    private static void skipScalingMatrix(final BitBuffer buffer, final int numberOfScalingLists) {
        for(int i = 0; i < numberOfScalingLists; i++) {

            boolean seq_scaling_list_present_flag = (buffer.getUnsigned(1) != 0);
            if(seq_scaling_list_present_flag) {
                // The first six lists are 4x4 with 16 entries, the rest 8x8 with 64.
                final int sizeOfScalingList = (i < 6) ? 16 : 64;
                skipScalingList(buffer, sizeOfScalingList);
            }
        }
    }

    /**
     * Scaling lists are delta coded with wrap at 256, and once nextScale becomes 0 no further
     * deltas are read for that list. Example: lastScale 8 with delta -8 gives (8 - 8 + 256) % 256
     * = 0, so the remaining entries consume no bits and lastScale stays 8.
     */
    private static void skipScalingList(final BitBuffer buffer, final int sizeOfScalingList) {

        long lastScale = 8;
        long nextScale = 8;
        for(int j = 0; j < sizeOfScalingList; j++) {

            if(nextScale != 0) {

                final long deltaScale = buffer.getGolombs();
                nextScale = (lastScale + deltaScale + 256) % 256;
            }

            if(nextScale != 0) {

                lastScale = nextScale;
            }
        }
    }
    /**
     * Reads the VUI from its start through bitstream_restriction, returning video_full_range_flag
     * when video_signal_type_present_flag is set and false otherwise. Every field after the flag
     * is still consumed so the caller's trailing-bit check starts at the right bit.
     */
    private static boolean readVideoFullRangeFlagFromVUI(final BitBuffer buffer) {

        final boolean fullRange;
        final boolean aspect_ratio_info_present_flag = (buffer.getUnsigned(1) != 0);
        if(aspect_ratio_info_present_flag) {

            final int aspect_ratio_idc = (int)buffer.getUnsigned(8);

            // 255 -  Extended_SAR
            if(aspect_ratio_idc == 255) {

                final int sar_width = (int)buffer.getUnsigned(16);
                final int sar_height = (int)buffer.getUnsigned(16);
            }
        }

        final boolean overscan_info_present_flag = (buffer.getUnsigned(1) != 0);
        if(overscan_info_present_flag) {

            final boolean overscan_apropriate_flag = (buffer.getUnsigned(1) != 0);
        }

        final boolean video_signal_type_present_flag = (buffer.getUnsigned(1) != 0);
        if(video_signal_type_present_flag) {

            final int video_format = (int)buffer.getUnsigned(3);
            // video_full_range_flag sits right after the 3-bit video_format.
            fullRange = (buffer.getUnsigned(1) != 0);
            final boolean colour_description_present_flag = (buffer.getUnsigned(1) != 0);
            if(colour_description_present_flag) {

                final int colour_primaries = (int)buffer.getUnsigned(8);
                final int transfer_characteristics = (int)buffer.getUnsigned(8);
                final int matrix_coefficients = (int)buffer.getUnsigned(8);
            }
        }
        else {
            fullRange = false;
        }

        final boolean chroma_location_info_present_flag = (buffer.getUnsigned(1) != 0);
        if(chroma_location_info_present_flag) {

            final long chroma_sample_loc_type_top_field = buffer.getGolomb();
            final long chroma_sample_loc_type_bottom_field = buffer.getGolomb();
        }

        final boolean timing_info_present_flag = (buffer.getUnsigned(1) != 0);
        if(timing_info_present_flag) {

             final long num_units_in_tick = buffer.getUnsigned(32);
             final long time_scale = buffer.getUnsigned(32);
             final boolean fixed_frame_rate_flag = (buffer.getUnsigned(1) != 0);
        }

        final boolean nal_hrd_parameters_preset_flag = (buffer.getUnsigned(1) != 0);
        if(nal_hrd_parameters_preset_flag) {

            skipHRD(buffer);
        }

        final boolean vcl_hrd_parameters_preset_flag = (buffer.getUnsigned(1) != 0);
        if(vcl_hrd_parameters_preset_flag) {

            skipHRD(buffer);
        }

        // low_delay_hrd_flag is present whenever either HRD block was.
        if(nal_hrd_parameters_preset_flag || vcl_hrd_parameters_preset_flag) {

            boolean low_dalay_hrd_flag = (buffer.getUnsigned(1) != 0);
        }

        boolean pic_struct_present_flag = (buffer.getUnsigned(1) != 0);
        boolean bitstream_restriction_flag = (buffer.getUnsigned(1) != 0);
        if(bitstream_restriction_flag) {

            boolean motion_vectors_ver_pictures_restricted_flag = (buffer.getUnsigned(1) != 0);
            long max_bytes_per_pic_denon = buffer.getGolomb();
            long max_bits_per_mb_denon = buffer.getGolomb();
            long log2_max_mv_length_horizontal = buffer.getGolomb();
            long log2_max_mv_length_vertical = buffer.getGolomb();
            long num_reorder_frames = buffer.getGolomb();
            long max_dec_frame_buffering = buffer.getGolomb();
        }
        return fullRange;
    }

    /**
     * Skips one hrd_parameters block: a count, two 4-bit scales, cpb_cnt_minus1 + 1 entries of two
     * ue(v) values and a flag, then four 5-bit fields; with cpb_cnt_minus1 = 0 exactly one entry
     * is read.
     */
    private static void skipHRD(final BitBuffer buffer) {

        final long cpb_cnt_minus1 = buffer.getGolomb();
        final int bit_rate_scale = (int)buffer.getUnsigned(4);
        final int cpb_size_scale = (int)buffer.getUnsigned(4);

        for(int i = 0; i <= cpb_cnt_minus1; i++) {

            final long bit_rate_value_minus1 = buffer.getGolomb();
            final long cpb_size_value_minus1 = buffer.getGolomb();
            final boolean cbr_flag = (buffer.getUnsigned(1) != 0);
        }

        final int initial_cpb_removal_delay_length_minus1 = (int)buffer.getUnsigned(5);
        final int cpb_removal_delay_length_minus1 = (int)buffer.getUnsigned(5);
        final int dpb_output_delay_length_minus1 = (int)buffer.getUnsigned(5);
        final int time_offset_length = (int)buffer.getUnsigned(5);
    }
}
