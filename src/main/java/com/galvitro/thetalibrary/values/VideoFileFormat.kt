/*
 * Lists video formats with their type, resolution, optional codec, display labels and a one-byte
 * code, and maps between these keys. Each lookup scans entries in declaration order and returns
 * the first match or null, so entries that share a key resolve to the earlier one. getDisplays
 * chooses labels using ThetaObject.isConnectedOSC1(), and getFileFormat turns an entry back into a
 * FileFormatObject.
 */
package com.galvitro.thetalibrary.values

import com.galvitro.thetalibrary.ThetaObject
import com.galvitro.thetalibrary.objects.FileFormatObject

/**
 * ble is the key for getFromBle, and the 1920x1080 and 1280x720 entries share the value 0.
 */
enum class VideoFileFormat(val type: String,val width: Int, val height: Int, val _codec: Codec?, val size: String, val simpleSize: String, val ble: Byte) {
    MP4_3840_1920_264(FileFormatType.VIDEO.value,3840,1920, Codec.H264, "4K(3840x1920)", "4K",1),
    MP4_3840_1920_264_HE(FileFormatType.VIDEO.value,3840,1920, Codec.H265, "4K(3840x1920)", "4K",2),
    MP4_1920_960_264(FileFormatType.VIDEO.value,1920,960, Codec.H264, "Full HD(1920x960)", "Full HD",3),
    MP4_1920_960_264_HE(FileFormatType.VIDEO.value,1920,960, Codec.H265, "Full HD(1920x960)", "Full HD",4),
    MP4_5376_2688(FileFormatType.VIDEO.value,5376,2688, Codec.H265,"5K(5376x2688)", "5K",5),
    MP4_6720_3360(FileFormatType.VIDEO.value,6720,3360, Codec.H265,"7K(6720x3360)", "7K",8),
    MP4_1920_1080(FileFormatType.VIDEO.value,1920,1080, null,"Full HD(1920x1080)", "Full HD",0),
    MP4_1280_720(FileFormatType.VIDEO.value,1280,720, null, "HD(1280x720)", "HD",0);

    companion object {
        fun getFromValue(fileFormat: FileFormatObject?): VideoFileFormat? {
            if (fileFormat != null){
                for (i in values()) {
                    // An entry with a null _codec matches only a FileFormatObject whose _codec is
                    // also null, so 1920x1080 with no codec gives MP4_1920_1080.
                    if (i.type == fileFormat.type &&  i.width == fileFormat.width && i.height == fileFormat.height && (i._codec?.value == fileFormat._codec)){
                        return i
                    }
                }
            }
            return null
        }

        fun getFromValue(size: Size, codec: Codec): VideoFileFormat? {
            for (i in values()) {
                // Compares the Codec itself, so the two entries without a codec can never be
                // returned here.
                if ( i.width == size.width && i.height == size.height && i._codec == codec){
                    return i
                }
            }
            return null
        }

        fun getFromBle(ble: Byte): VideoFileFormat? {
            for (i in values()) {
                // A byte of 0 returns MP4_1920_1080, because it is declared before MP4_1280_720.
                if (i.ble == ble){
                    return i
                }
            }
            return null
        }

        fun getSize(size: String): VideoFileFormat? {
            for (i in values()) {
                // Codec variants share a label, so "4K(3840x1920)" yields the H264 entry
                // MP4_3840_1920_264.
                if (i.size == size ){
                    return i
                }
            }
            return null
        }

        fun getDisplays(): MutableList<String> {
            var array = mutableListOf<String>()
            values().forEach { format ->
                if(ThetaObject.isConnectedOSC1()){
                    if(format == MP4_1280_720 || format == MP4_1920_1080){
                        array.add(format.size)
                    }
                }else{
                    if(format == MP4_3840_1920_264 || format == MP4_1920_960_264){
                        array.add(format.size)
                    }
                }
            }

            return array
        }

        fun getFileFormat(videoFileFormat: VideoFileFormat): FileFormatObject {
            // Passes the codec's value, or null when the entry has no codec, which is the form the
            // first getFromValue matches against.
            return FileFormatObject(videoFileFormat.type, videoFileFormat.width, videoFileFormat.height,videoFileFormat._codec?.value)
        }
    }
}
