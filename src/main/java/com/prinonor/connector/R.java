package com.prinonor.connector;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static final int ic_launcher = 2131165307;
    }

    public static final class string {
        private string() {
        }

        public static final int ga_trackingId = 2131493009;
    }

    public static final class bool {
        private bool() {
        }

        public static final int ga_autoActivityTracking = 2130968579;
        public static final int ga_debug = 2130968580;
        public static final int ga_reportUncaughtExceptions = 2130968581;
    }

    public static final class style {
        private style() {
        }

        public static final int AppBaseTheme = 2131558405;
        public static final int AppTheme = 2131558406;
    }

    public static final class xml {
        private xml() {
        }

        public static final int filepaths = 2131689472;
    }
}
