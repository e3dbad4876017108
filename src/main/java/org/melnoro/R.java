package org.melnoro;

public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 2131296259;
        public static int subtype_dvorak = 2131296350;
        public static int subtype_english = 2131296351;
        public static int subtype_russian = 2131296352;

        private string() {}
    }

    public static final class xml {
        public static int method = 2131492864;

        private xml() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;

        private mipmap() {}
    }

    public static final class style {
        public static int Theme_MelnoRo = 2131361801;

        private style() {}
    }
}
