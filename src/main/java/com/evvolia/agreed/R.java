package com.evvolia.agreed;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static int ic_launcher=0x7f020000;
    }
    public static final class id {
        public static int agreeLayout=0x7f050000;
        public static int agreeText=0x7f050001;
    }
    public static final class layout {
        public static int agreed_person=0x7f030000;
        public static int agreed_use=0x7f030001;
    }
    public static final class string {
        public static int agree_confirm=0x7f040005;
        public static int agree_cotent=0x7f040007;
        public static int agree_title=0x7f040004;
        public static int agreeperson_confirm=0x7f040001;
        public static int agreeperson_cotent=0x7f040003;
        public static int agreeperson_title=0x7f040000;
        public static int confirm_person=0x7f040002;
        public static int confirm_use=0x7f040006;
    }
}
