/*
 * Main screen with a brightness seek bar restored from the saved progress, an optional
 * device-specific prompt, four edge views that close the screen on touch, and a menu popup.
 * onCreate reads its state from PreferenceHelper, then starts ScreenService protection and
 * CheckVersionService. onClick routes taps from the menu icon, the prompt and the prompt's close
 * button. showPopup builds a new popup whenever none is showing and stores its row views in
 * fields, where the shared MenuClickListener can reach them. Each listener is created in a field
 * initialiser that receives this activity.
 */
package com.netease.protecteyes;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.netease.protecteyes.prefs.PreferenceHelper;
import com.netease.protecteyes.service.ScreenService;
import com.netease.protecteyes.update.CheckVersionService;
import com.netease.protecteyes.util.Util;
import com.netease.protecteyes.util.DeviceUtil;
import com.netease.protecteyes.view.HelpForClickCloseView;
import com.netease.protecteyes.view.OnTouchDownListener;

public class MainActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, because the platform throws if a
        // window feature is requested after content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
        // Anchor whose window is used when the popup is shown centred.
        popupAnchor = findViewById(R.id.remoteControl_full);
        int progress = PreferenceHelper.getProgress(this);

        brightnessSeekBar = (SeekBar) findViewById(R.id.brightnessSeekBar);
        // The listener is attached before setProgress. Restoring the saved value therefore reaches
        // it as a programmatic change (fromUser false) whenever that value differs from the bar's
        // current progress.
        brightnessSeekBar.setOnSeekBarChangeListener(brightnessChangeListener);
        brightnessSeekBar.setProgress(progress);

        ImageView menuIcon = (ImageView)findViewById(R.id.menu_more);
        menuIcon.setOnClickListener(this);
        ImageView miuiClose = (ImageView)findViewById(R.id.miui_close);
        miuiClose.setOnClickListener(this);
        miuiItem = findViewById(R.id.miui_prompt);
        // The prompt appears only when DeviceUtil's vendor check passes and the stored flag is
        // still set. Closing the prompt clears that flag permanently (see onClick).
        if (DeviceUtil.isXiaomi() && PreferenceHelper.isNeedShowMiuiPrompt(this)) {
            miuiItem.setVisibility(View.VISIBLE);
            miuiItem.setOnClickListener(this);

            TextView miuiContent = (TextView)findViewById(R.id.miui_content);
            // On API 19 or later, a non-empty UI version system property selects the second tip
            // text. onClick repeats the same test, so the text shown always matches the action
            // that follows.
            if (Build.VERSION.SDK_INT >= 19 && !TextUtils.isEmpty(Util.getSystemProperty("ro.miui.ui.version.name")))
                miuiContent.setText(R.string.miui_tips2);
            else
                miuiContent.setText(R.string.miui_tips);
        } else {
            miuiItem.setVisibility(View.GONE);
        }

        // All four edge views share closeListener, so a touch-down on any edge is handled the same
        // way.
        HelpForClickCloseView upView = (HelpForClickCloseView)findViewById(R.id.top);
        HelpForClickCloseView downView = (HelpForClickCloseView)findViewById(R.id.bottom);
        HelpForClickCloseView left = (HelpForClickCloseView)findViewById(R.id.left);
        HelpForClickCloseView right = (HelpForClickCloseView)findViewById(R.id.right);
        upView.setOnTouchDownListener(closeListener);
        downView.setOnTouchDownListener(closeListener);
        left.setOnTouchDownListener(closeListener);
        right.setOnTouchDownListener(closeListener);

        // Every creation of this activity restarts protection through ScreenService and triggers a
        // version check.
        ScreenService.startProtection(this, true);
        // check new version
        CheckVersionService.start(this, false);
    }

    /**
     * The intent is explicit and carries no flags. A caller outside an activity must add
     * FLAG_ACTIVITY_NEW_TASK itself.
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, MainActivity.class);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.menu_more:
                showPopup();
                break;
            case R.id.miui_prompt:
                // Same test as in onCreate. When it passes, this opens the app's system details
                // screen; otherwise it opens a help page in the browser.
                if (Build.VERSION.SDK_INT >= 19 && !TextUtils.isEmpty(Util.getSystemProperty("ro.miui.ui.version.name"))) {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    // fromParts("package", name, null) produces a package:<name> URI, which the
                    // details screen uses to pick the app.
                    intent.setData(Uri.fromParts("package", getPackageName(), null));
                    startActivity(intent);
                } else {
                    Util.openUrl(this, "http://help.example/easyeye_miui.html");
                }
                break;
            case R.id.miui_close:
                miuiItem.setVisibility(View.GONE);
                // Persisting false keeps the prompt hidden on later launches, because onCreate
                // checks this flag.
                PreferenceHelper.setNeedShowMiuiPrompt(this, false);
                break;
        }
    }

    View popupAnchor;
    PopupWindow popupWindow;
    SeekBar brightnessSeekBar;
    /**
     * Field initialisers run before onCreate, so this listener exists by the time onCreate
     * attaches it to the seek bar.
     */
    SeekBar.OnSeekBarChangeListener brightnessChangeListener = new BrightnessSeekBarListener(this);
    ImageView toggleIcon;
    View miuiItem;

    private void showPopup() {
        // A new popup is built only when none exists or the last one is closed, so repeated taps
        // while it is open do nothing. The old instance is replaced.
        if (popupWindow == null || !popupWindow.isShowing()) {
            WindowManager m = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
            Display d = m.getDefaultDisplay();
            // The popup width is the display width minus PaddingMedium on each side. For example,
            // a 1080px display with 24px padding gives 1032px.
            int width = d.getWidth() - getResources().getDimensionPixelSize(R.dimen.PaddingMedium)*2;
            popupWindow = new PopupWindow(this);

            popupWindow.setWidth(width);
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

            LayoutInflater inflater = (LayoutInflater)
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with a null root, so the layout's root layout_ attributes are ignored. The
            // width and height set above apply instead.
            View menuView = inflater.inflate(R.layout.main_menu_layout, null);
            popupWindow.setContentView(menuView);
            // The toggle icon shows the stored auto-boot setting as it was when the popup opened.
            boolean isBootAuto = PreferenceHelper.isBootAuto(this);

            toggleIcon = (ImageView)menuView.findViewById(R.id.boot_toggle);
            if (isBootAuto)
                toggleIcon.setImageResource(R.drawable.eyes_popupview_checkbox_select);
            else
                toggleIcon.setImageResource(R.drawable.eyes_popupview_checkbox_normal);

            autoBootItem = menuView.findViewById(R.id.auto_boot_item);
            autoBootItem.setOnClickListener(clickListener);

            notificationItem = menuView.findViewById(R.id.notification_item);
            notificationItem.setOnClickListener(clickListener);

            ImageView updateIcon = (ImageView)menuView.findViewById(R.id.new_icon);
            // A null result means no latest version is stored, and the badge stays hidden. Index 1
            // must be a decimal string, or parseInt throws NumberFormatException.
            String[] versionInfo = PreferenceHelper.getLatestVersion(this);
            if (versionInfo == null) {
                updateIcon.setVisibility(View.GONE);
            } else {
                if(Util.isUpdateRequired(versionInfo[0], Integer.parseInt(versionInfo[1])))
                    updateIcon.setVisibility(View.VISIBLE);
                else
                    updateIcon.setVisibility(View.GONE);
            }

            miuiMenuItem = menuView.findViewById(R.id.miui_item);
            View split = menuView.findViewById(R.id.miui_split);
            // The same vendor check controls the menu item and its divider together, so no stray
            // divider remains when the item is hidden.
            if (DeviceUtil.isXiaomi()) {
                miuiMenuItem.setOnClickListener(clickListener);
                miuiMenuItem.setVisibility(View.VISIBLE);
                split.setVisibility(View.VISIBLE);
            } else {
                miuiMenuItem.setVisibility(View.GONE);
                split.setVisibility(View.GONE);
            }

            shareItem = menuView.findViewById(R.id.share_item);
            shareItem.setOnClickListener(clickListener);

            aboutItem = menuView.findViewById(R.id.about_item);
            aboutItem.setOnClickListener(clickListener);

            // A non-null background combined with focusable true lets the popup close on an
            // outside touch or the back key.
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
            popupWindow.setFocusable(true);
            popupWindow.setOnDismissListener(new PopupDismissListener(this));
            // Centres the popup in the window that holds popupAnchor. The anchor must already be
            // attached for this call to succeed.
            popupWindow.showAtLocation(popupAnchor, Gravity.CENTER, 0, 0);
        }
    }

    OnTouchDownListener closeListener = new MainFinishCallback(this);

    /**
     * One click listener serves every menu row. The row fields below are replaced each time
     * showPopup rebuilds the popup.
     */
    View.OnClickListener clickListener = new MenuClickListener(this);
    View autoBootItem;
    View notificationItem;
    View miuiMenuItem;
    View shareItem;
    View aboutItem;
}
