/*
 * Twenty-one static final int constants named after colors. The values are distinct but do not
 * follow alphabetical field order, so match them by name. Being compile-time constants, they are
 * copied into each class that reads them, so a changed value takes effect there only once that
 * class is rebuilt.
 */
package com.netease.protecteyes;

public final class R$color {

    public static final int black = 0x7F050001;

    public static final int home_main_background_color = 0x7F050006;

    public static final int home_main_seekbar_background_color = 0x7F050007;

    public static final int home_main_seekbar_progress_color = 0x7F050008;

    public static final int message_comment_item_comment_word_color = 0x7F050004;

    public static final int mi_ui_background_color = 0x7F05000A;

    public static final int mi_ui_word_color = 0x7F050009;

    public static final int search_result_background_color = 0x7F050002;

    public static final int setting_background_color = 0x7F05000B;

    public static final int setting_exit_button_background_color = 0x7F050010;

    public static final int setting_exit_button_press_background_color = 0x7F050011;

    public static final int setting_exit_button_word_color = 0x7F05000F;

    public static final int setting_item_line_color = 0x7F05000D;

    public static final int setting_item_line_press_background_color = 0x7F05000E;

    public static final int setting_item_word_color = 0x7F05000C;

    public static final int setting_notification_background_color = 0x7F050014;

    public static final int setting_notification_prompt_word_color = 0x7F050013;

    public static final int setting_notification_title_word_color = 0x7F050012;

    public static final int text_search = 0x7F050005;

    public static final int transparent = 0x7F050000;

    public static final int update_divider_line_color = 0x7F050003;

}
