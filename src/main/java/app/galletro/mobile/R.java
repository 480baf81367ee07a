package app.galletro.mobile;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 2130968582;
        public static int ic_launcher_foreground = 2130968583;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131230720;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131296258;
        public static int accessibility_desc = 2131296256;
    }

    public static final class style {
        private style() {}
        public static int Theme_Galletro = 2131361802;
        public static int Theme_Galletro_Assist = 2131361803;
    }

    public static final class xml {
        private xml() {}
        public static int accessibility_config = 2131492864;
        public static int file_paths = 2131492865;
        public static int network_security_config = 2131492866;
    }
}
