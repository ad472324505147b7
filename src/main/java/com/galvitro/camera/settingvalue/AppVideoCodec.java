/*
 * Lists video codec choices per camera model, tying each one to the codec string carried in a
 * FileFormat and to a label resource. The constants get their data in a static block through init,
 * after their constructors have run. Lookups by index and by FileFormat both go through
 * getEnabledList. Indexes therefore refer to the per-model list, filtered in declaration order,
 * which is the same order as the getEnabledSizeStringList labels.
 */
package com.galvitro.camera.settingvalue;

import android.content.Context;

import com.galvitro.R;
import com.galvitro.lib.http.entity.FileFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public enum AppVideoCodec {
    CODEC_264,
    CODEC_UNUSED,
    ;

    /**
     * Public so that AppVideoFileFormat stores the same string; getByFileFormat matches a format's
     * codec against it with equals.
     */
    final static public String movieCodecH264 = "H.264/MPEG-4 AVC";
    private String codec;
    private Integer codecStringResourceId;
    private List<String> enabledDevices;

    static {
        CODEC_264.init(movieCodecH264, R.string.movie_codec_264, Arrays.asList("RICOH THETA V"));
        // This constant has no codec string and no label, so toString(Context) returns an empty
        // string for it.
        CODEC_UNUSED.init(null, null, Arrays.asList("RICOH THETA S", "RICOH THETA SC"));
    }

    private void init(String codec, Integer codecStringResourceId, List<String> enabledDevices) {
        this.codec = codec;
        this.codecStringResourceId = codecStringResourceId;
        this.enabledDevices = enabledDevices;
    }

    static public AppVideoCodec getDefault(String model) {
        return "RICOH THETA V".equals(model) ? CODEC_264 : CODEC_UNUSED;
    }

    /**
     * Returns -1 when the format maps to no enabled codec, because getByFileFormat can return null
     * and List.indexOf then finds nothing.
     */
    static public int indexOf(FileFormat fileFormat, String model) {
        List<AppVideoCodec> list = getEnabledList(model);
        AppVideoCodec videoCodec = getByFileFormat(fileFormat, model);
        return list.indexOf(videoCodec);
    }

    /**
     * A null codec in the format always gives CODEC_UNUSED. Otherwise the enabled list is scanned
     * in order: the first entry without a codec string returns CODEC_UNUSED at once, and an entry
     * whose string equals the format's codec is returned. When nothing matches, including a model
     * with no enabled codecs, the result is null.
     */
    static public AppVideoCodec getByFileFormat(FileFormat fileFormat, String model) {
        if (fileFormat.getCodec() != null) {
            List<AppVideoCodec> list = getEnabledList(model);
            for (AppVideoCodec videoCodec : list) {
                if (videoCodec.getCodec() == null) {
                    return CODEC_UNUSED;
                }
                if (fileFormat.getCodec().equals(videoCodec.getCodec())) {
                    return videoCodec;
                }
            }
        } else {
            return AppVideoCodec.CODEC_UNUSED;
        }
        return null;
    }

    /**
     * index must lie within the per-model list; otherwise List.get throws
     * IndexOutOfBoundsException.
     */
    static public AppVideoCodec getByIndex(int index, String model) {
        List<AppVideoCodec> list = getEnabledList(model);
        return list.get(index);
    }

    public String getCodec() {
        return codec;
    }

    public String toString(Context contest) {
        return codecStringResourceId != null ? contest.getString(codecStringResourceId) : "";
    }

    /**
     * Exact, case-sensitive match against the model names given in the static block.
     */
    public boolean isEnabled(String model) {
        return enabledDevices.contains(model);
    }

    static public List<AppVideoCodec> getEnabledList(String model) {
        List<AppVideoCodec> list = new ArrayList<>();
        for (AppVideoCodec videoCodec : AppVideoCodec.values()) {
            if (videoCodec.isEnabled(model)) {
                list.add(videoCodec);
            }
        }
        return list;
    }

    static public String[] getEnabledSizeStringList(Context context, String model) {
        List<String> list = new ArrayList<>();
        for (AppVideoCodec videoCodec : AppVideoCodec.values()) {
            if (videoCodec.isEnabled(model)) {
                list.add(videoCodec.toString(context));
            }
        }
        return list.toArray(new String[list.size()]);
    }
}
