package com.evrebex.mediabrowser;

public final class R {
    public static final class anim {
        public static final int grid_view_slide=0x7f040000;
        public static final int slide_down=0x7f040001;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int gridview_item_bg=0x7f020000;
        public static final int gridview_item_blue_bg=0x7f020001;
        public static final int gridview_item_orange_bg=0x7f020002;
        public static final int gridview_item_selector=0x7f020003;
        public static final int ic_launcher=0x7f020004;
        public static final int ic_media_audio=0x7f020005;
        public static final int ic_media_folder=0x7f020006;
        public static final int ic_media_image=0x7f020007;
        public static final int ic_media_video=0x7f020008;
        public static final int media_audio_default=0x7f020009;
        public static final int media_image_default=0x7f02000a;
        public static final int media_video_default=0x7f02000b;
    }
    public static final class id {
        public static final int gridview_media_browser=0x7f070000;
        public static final int imageview_media_icon=0x7f070002;
        public static final int imageview_media_thumbnail=0x7f070004;
        public static final int linearlayout_media_title=0x7f070001;
        public static final int textview_media_title=0x7f070003;
    }
    public static final class layout {
        public static final int activity_main=0x7f030000;
        public static final int gridview_item_mediabrowser=0x7f030001;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
        public static final int back_again_to_exit=0x7f050002;
        public static final int loading=0x7f050003;
        public static final int no_media=0x7f050001;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f060000;
        public static final int AppTheme=0x7f060001;
    }
}
