/*
 * Row models for a timeline list: the abstract base lets one list hold padding rows, capture-date
 * header rows and image rows, which are told apart by their subclass.
 */
package com.galvitro.view;

import java.io.File;

public abstract class TimelineListRow {

    /**
     * Carries no data; its type alone marks a padding row at the list's edge.
     */
    public static class Padding extends TimelineListRow {
        // 端のパディング用.
    }

    /**
     * 日付用 View用データクラス
     */
    public static class CaptureDate extends TimelineListRow {
        /**
         * Date text is kept as a String exactly as set, with no parsing or formatting here.
         */
        private String captureDate;

        public void setCaptureDate(String captureDate) {
            this.captureDate = captureDate;
        }

        public String getCaptureDate() {
            return captureDate;
        }
    }

    /**
     * 画像用 View用データクラス
     */
    public static class Image extends TimelineListRow {
        /**
         * Path of the image shown for the row, kept separately from imageFile and videoFilePath,
         * which are each set on their own.
         */
        private String filePath;
        private File imageFile;
        /**
         * Stays 0 until setVideoPlayTime is called.
         */
        private int videoPlayTime;
        private String videoFilePath;
        private String objectFormat;

        public void setFilePath(String filePath) {
            this.filePath = filePath;
        }

        public String getFilePath() {
            return filePath;
        }

        public void setImageFile(File imageFile) {
            this.imageFile = imageFile;
        }

        public File getImageFile() {
            return imageFile;
        }

        public void setVideoPlayTime(int videoPlayTime) {
            this.videoPlayTime = videoPlayTime;
        }

        public int getVideoPlayTime() {
            return videoPlayTime;
        }

        public void setObjectFormat(String objectFormat) {
            this.objectFormat = objectFormat;
        }

        public String getObjectFormat() {
            return objectFormat;
        }

        /**
         * True only for an exact, case-sensitive "MP4" match; a null or any other format returns
         * false.
         */
        public boolean isVideo() {
            return "MP4".equals(objectFormat);
        }

        public void setVideoFilePath(String videoFilePath) {
            this.videoFilePath = videoFilePath;
        }

        public String getVideoFilePath() {
            return videoFilePath;
        }
    }

}
