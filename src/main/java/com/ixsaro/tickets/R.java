package com.ixsaro.tickets;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int bcs_logo = 2130968576;
        public static int ic_launcher = 2130968604;
        public static int ic_notify = 2130968605;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131296259;
        public static int gcm_defaultSenderId = 2131296294;
        public static int google_api_key = 2131296295;
        public static int google_app_id = 2131296296;
        public static int google_crash_reporting_api_key = 2131296297;
        public static int google_storage_bucket = 2131296298;
        public static int project_id = 2131296361;
    }

    public static final class style {
        private style() {}
        public static int Theme_BCSTickets = 2131361800;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 2131492864;
    }
}
