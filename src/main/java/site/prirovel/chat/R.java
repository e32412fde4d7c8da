package site.prirovel.chat;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int shortcut_background = 0x7f020007;
        public static int prirovel_bg = 0x7f020004;
    }

    public static final class drawable {
        private drawable() {}
        public static int shortcut_legacy_background = 0x7f040014;
        public static int splash_logo = 0x7f040015;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
        public static int ic_maskable = 0x7f080001;
    }

    public static final class xml {
        private xml() {}
        public static int data_extraction_rules = 0x7f0c0000;
        public static int network_security_config = 0x7f0c0002;
        public static int file_paths = 0x7f0c0001;
    }

    public static final class string {
        private string() {}
        public static int assetStatements = 0x7f090001;
    }
}
