package org.talsaren.demo;

public final class R {
    private R() {}

    public static final class drawable {
        public static int family_round = 0x7f040014;
        public static int family_notification = 0x7f040013;

        private drawable() {}
    }

    public static final class raw {
        public static int icq_notification = 0x7f080001;

        private raw() {}
    }

    public static final class string {
        public static int project_id = 0x7f090018;
        public static int google_api_key = 0x7f090014;
        public static int google_app_id = 0x7f090015;
        public static int google_storage_bucket = 0x7f090017;
        public static int gcm_defaultSenderId = 0x7f090013;
        public static int google_crash_reporting_api_key = 0x7f090016;

        private string() {}
    }
}
