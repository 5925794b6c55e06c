package com.zenvira.whitenoise.common;

/**
 * Shared constants for sounds, photos and record flags.
 */
public class WhiteNoiseDefs {

    public static class Flags {

        /**
         * True when every bit of flag is set in flags. The record's flags come first.
         */
        public static boolean hasFlag(long flags, long flag) {
            return (flags & flag) == flag;
        }
    }

    public static class Sound {

        /**
         * Audio file extensions, in the order files are looked up.
         */
        public static final String[] TYPES = { ".wnd", ".caf", ".wav" };

        /**
         * Uids (or "import" for imported files) that may play; empty lets every sound play.
         */
        public static final String FILTER = "";

        /**
         * Rate assumed for audio whose header does not give one (plain WAV).
         */
        public static final int SAMPLE_RATE = 44100;
    }

    public static class Photo {

        /**
         * Image file extensions, in the order files are looked up.
         */
        public static final String[] TYPES = { ".jpg", ".png" };
    }
}
