package app.melmetec.remote;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int acc=0x7f060003;
        public static final int brand=0x7f060005;
        public static final int field=0x7f060004;
        public static final int ink=0x7f060001;
        public static final int muted=0x7f060002;
        public static final int page=0x7f060000;
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
        public static final int ic_launcher_fg=0x7f020001;
        public static final int ic_notify=0x7f020002;
    }
    public static final class id {
        public static final int code=0x7f080008;
        public static final int error=0x7f08000a;
        public static final int notice=0x7f080002;
        public static final int notice_body=0x7f080004;
        public static final int notice_primary=0x7f080005;
        public static final int notice_title=0x7f080003;
        public static final int notice_unpair=0x7f080006;
        public static final int pair=0x7f080009;
        public static final int progress=0x7f080001;
        public static final int server=0x7f080007;
        public static final int web=0x7f080000;
    }
    public static final class layout {
        public static final int activity_main=0x7f030000;
        public static final int activity_pair=0x7f030001;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
        public static final int cancel=0x7f050017;
        public static final int notif_channel=0x7f050016;
        public static final int offline_body=0x7f05000b;
        public static final int offline_title=0x7f05000a;
        public static final int signed_out_body=0x7f05000d;
        public static final int signed_out_title=0x7f05000c;
        public static final int open_melmetec=0x7f05000f;
        public static final int pair_busy=0x7f050008;
        public static final int pair_button=0x7f050007;
        public static final int pair_code=0x7f050005;
        public static final int pair_code_hint=0x7f050006;
        public static final int pair_intro=0x7f050002;
        public static final int pair_note=0x7f050009;
        public static final int pair_server=0x7f050003;
        public static final int pair_server_hint=0x7f050004;
        public static final int pair_title=0x7f050001;
        public static final int retry=0x7f05000e;
        public static final int unlock_subtitle=0x7f050015;
        public static final int unlock_title=0x7f050014;
        public static final int unpair=0x7f050010;
        public static final int unpair_confirm=0x7f050011;
        public static final int unpaired_body=0x7f050013;
        public static final int unpaired_title=0x7f050012;
    }
    public static final class style {
        public static final int Theme_Melmetec=0x7f070000;
    }
    public static final class xml {
        public static final int network_security_config=0x7f040000;
    }
}
