/*
 * Collects the R.string ids used by the UI as int constants in one holder, so callers can refer to
 * them through AppStrings. The class holds no state and cannot be instantiated. Each constant has
 * the same value as its R.string entry, so adding a text means adding it to the resources and
 * mirroring its id here.
 */
package com.galsaren.app;

import com.galsaren.R;

/**
 * The string ids that the activities and the bridge show; the texts are in res/values/strings.xml.
 */
public final class AppStrings {
    public static final int alert_title = R.string.alert_title;
    public static final int backPressToast = R.string.backPressToast;
    public static final int button_exit = R.string.button_exit;
    public static final int button_ok = R.string.button_ok;
    public static final int button_reinstall = R.string.button_reinstall;
    public static final int button_update = R.string.button_update;
    public static final int clipLabel = R.string.clipLabel;
    public static final int confirm_dialog_title = R.string.confirm_dialog_title;
    public static final int error_download_failed = R.string.error_download_failed;
    public static final int error_invalid_active_code = R.string.error_invalid_active_code;
    public static final int error_license_expired = R.string.error_license_expired;
    public static final int error_org_not_exists = R.string.error_org_not_exists;
    public static final int error_product_list = R.string.error_product_list;
    public static final int migrate_active_progress = R.string.migrate_active_progress;
    public static final int migrate_file_progress = R.string.migrate_file_progress;
    public static final int tip_dialog_button = R.string.tip_dialog_button;
    public static final int tip_dialog_title = R.string.tip_dialog_title;
    public static final int update_message = R.string.update_message;
    public static final int update_title = R.string.update_title;

    /**
     * The private constructor means only the static constants are used.
     */
    private AppStrings() {
    }
}
