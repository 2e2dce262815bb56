package com.aldazo.messenger;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_orion_notification = 2131230843;
        public static int orion_orbita_brand = 2131230860;

        private drawable() {}
    }

    public static final class style {
        public static int OrionTheme = 2131689633;

        private style() {}
    }

    public static final class xml {
        public static int orion_file_paths = 2131820544;

        private xml() {}
    }
}
