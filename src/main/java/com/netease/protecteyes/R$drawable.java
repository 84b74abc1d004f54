package com.netease.protecteyes;

public final class R$drawable {

    public static final int account_ic_new = 0x7F020000;

    public static final int btn_close_bg_selector = 0x7F020001;

    public static final int btn_more_bg_selector = 0x7F020002;

    public static final int exit_bg_selector = 0x7F020003;

    public static final int eyes_icon_close_normal = 0x7F020004;

    public static final int eyes_icon_close_press = 0x7F020005;

    public static final int eyes_icon_more_normal = 0x7F020006;

    public static final int eyes_icon_more_press = 0x7F020007;

    public static final int eyes_icon_set_normal = 0x7F020008;

    public static final int eyes_icon_set_press = 0x7F020009;

    public static final int eyes_popupview_checkbox_normal = 0x7F02000A;

    public static final int eyes_popupview_checkbox_select = 0x7F02000B;

    public static final int eyes_popupview_icon_more = 0x7F02000C;

    public static final int eyes_remind_icon_close_normal = 0x7F02000D;

    public static final int eyes_remind_icon_close_press = 0x7F02000E;

    public static final int eyes_schedule_icon_normal = 0x7F02000F;

    public static final int eyes_schedule_icon_press = 0x7F020010;

    public static final int ic_launcher = 0x7F020011;

    public static final int ic_notification = 0x7F020012;

    public static final int icon_v_new = 0x7F020013;

    public static final int login_collection_common_btn_normal = 0x7F020014;

    public static final int login_collection_common_btn_press = 0x7F020015;

    public static final int login_collection_common_btn_selector = 0x7F020016;

    public static final int mi_ui_btn_close_bg_selector = 0x7F020017;

    public static final int notification_btn_set_selector = 0x7F020018;

    public static final int seekbar_bg = 0x7F020019;

    public static final int setting_item_bg_selector = 0x7F02001A;

    public static final int thumb_bar_selector = 0x7F02001B;

}
