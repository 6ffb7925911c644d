package com.welvilin.stopmotionstudio.files;

/**
 * Image sizes and the recording quality stored with a project (RecordStoreImageQuality).
 */
public class Resolutions {

    public enum VideoQuality {
        SD(0), HD(1), HQ(2), UHDTV(3);

        private final int code;

        VideoQuality(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /** An unknown code gives HD, the default quality. */
        public static VideoQuality fromCode(int code) {
            for (VideoQuality quality : values()) {
                if (quality.code == code)
                    return quality;
            }
            return HD;
        }
    }

    /** No pictures: a project copied as it is. */
    public static Size2D emptySize() {
        return new Size2D(0, 0);
    }

    public static Size2D sdSize() {
        return new Size2D(640, 480);
    }

    public static Size2D hdSize() {
        return new Size2D(1280, 720);
    }

    public static Size2D fullHdSize() {
        return new Size2D(1920, 1080);
    }

    public static Size2D uhdSize() {
        return new Size2D(3840, 2160);
    }
}
