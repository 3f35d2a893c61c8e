package to.raldeto.lattice;

public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 0x7f090003;
        private string() {}
    }

    public static final class color {
        public static int u_bg = 0x7f020006;
        private color() {}
    }

    public static final class style {
        public static int Theme_Lattice = 0x7f0a0009;
        private style() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        private mipmap() {}
    }
}
