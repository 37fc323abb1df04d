package cyanogenmod.library;

public final class R {
    public static final class attr {
        public static final int type = 0x7f03014f;
        public static final int settingsActivity = 0x7f0300f8;
    }

    public static final class id {
        public static final int experience = 0x7f08004f;
        public static final int event = 0x7f08004b;
    }

    public static final class styleable {
        public static final int[] LiveLockScreen = {
                R.attr.settingsActivity, R.attr.type
        };
        public static final int LiveLockScreen_settingsActivity = 0;
        public static final int LiveLockScreen_type = 1;
    }
}
