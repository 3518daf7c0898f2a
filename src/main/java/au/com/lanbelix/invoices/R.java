package au.com.lanbelix.invoices;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_stat_gp = 0x7f070072;

        private drawable() {}
    }

    public static final class color {
        public static int gp_gold = 0x7f05003e;

        private color() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_background = 0x7f0c0001;
        public static int ic_launcher_foreground = 0x7f0c0002;
        public static int ic_launcher_monochrome = 0x7f0c0003;

        private mipmap() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f100000;

        private xml() {}
    }
}
