package net.gallavik.xtalk;

public final class R {
    private R() {}

    public static final class color {
        public static int amber = 0x7f05001b;
        public static int cyan = 0x7f050030;
        public static int ic_launcher_background = 0x7f050061;
        public static int idle = 0x7f050062;
        public static int ok = 0x7f0502f3;
        public static int warn = 0x7f05030a;

        private color() {}
    }

    public static final class drawable {
        public static int dot = 0x7f070086;
        public static int ic_launcher_foreground = 0x7f070091;

        private drawable() {}
    }

    public static final class id {
        public static int apply = 0x7f080051;
        public static int channel = 0x7f080073;
        public static int diag = 0x7f08009a;
        public static int dot = 0x7f0800a3;
        public static int heard = 0x7f0800d8;
        public static int levels = 0x7f0800f5;
        public static int log = 0x7f0800fb;
        public static int meter = 0x7f080117;
        public static int mic = 0x7f080118;
        public static int p_driving = 0x7f080160;
        public static int p_normal = 0x7f080161;
        public static int p_quiet = 0x7f080162;
        public static int pcstat = 0x7f08016c;
        public static int profiles = 0x7f080173;
        public static int quit = 0x7f080176;
        public static int root = 0x7f080180;
        public static int scroll = 0x7f080188;
        public static int server = 0x7f08019a;
        public static int updateBar = 0x7f0801f6;
        public static int updateBtn = 0x7f0801f7;
        public static int updateText = 0x7f0801f8;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0f001c;
        public static int mic_permission_needed = 0x7f0f005d;
        public static int quit = 0x7f0f00a1;
        public static int sensitivity = 0x7f0f00a6;
        public static int server_apply = 0x7f0f00a7;
        public static int server_hint = 0x7f0f00a8;
        public static int start = 0x7f0f00ab;
        public static int stop = 0x7f0f00ad;

        private string() {}
    }

    public static final class style {
        public static int Theme_Xtalk = 0x7f100274;

        private style() {}
    }

    public static final class xml {
        public static int network_security_config = 0x7f120000;

        private xml() {}
    }

}
