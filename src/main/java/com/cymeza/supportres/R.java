package com.cymeza.supportres;

public final class R {
    private R() {}

    public static final class string {
        private string() {}

        public static final int gcm_defaultSenderId = 2131492939;
        public static final int google_api_key = 2131492940;
        public static final int google_app_id = 2131492941;
        public static final int google_sender_id = 2131492943;
        public static final int notification_title = 2131492945;
        public static final int project_id = 2131492946;
    }

    public static final class style {
        private style() {
        }

        public static final int stormfall_button_style = 2131558770;
    }

    public static final class drawable {
        private drawable() {
        }

        public static final int ic_notifications = 2131099786;
        public static final int ic_notifications_small = 2131099787;
        public static final int stormfall_button_background_style = 2131099804;
        public static final int stormfall_shape_style = 2131099805;
    }

    public static final class integer {
        private integer() {}

        public static final int google_play_services_version = 2131230724;
    }

    public static final class xml {
        private xml() {}

        public static final int provider_paths = 2131689472;
    }
}
