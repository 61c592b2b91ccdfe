/*
 * Represents an error as a numeric code plus display text. The shared instances are built from
 * string resources through App.me when the class first loads, so App.me must already be set by
 * then. Equality and hashing use only the code, and toString falls back to a numbered label when
 * no text is present.
 */
package org.zaldeno.utils;

import android.text.TextUtils;

import org.zaldeno.ebookpal.App;
import org.zaldeno.evillage.R;

public class ServiceError{


    /**
     * Static fields and blocks run in textual order at class load; if App.me is null here, the
     * whole class fails to initialise.
     */
    public static ServiceError OK = new ServiceError(0L, App.me.getString(R.string.general_errors_ok));
    public static ServiceError VERSION_TOO_NEW = new ServiceError(101L, App.me.getString(R.string.general_errors_version_is_newer_than_supported));
    public static ServiceError INVALID_FILE = new ServiceError(103L, App.me.getString(R.string.general_errors_invaild_file));
    public static ServiceError NO_NEED = new ServiceError(105L, App.me.getString(R.string.general_errors_no_need));
    public static ServiceError NO_GMAIL_ACCOUNT = new ServiceError(107L, App.me.getString(R.string.general_errors_no_gmail_account_connected));
    public static ServiceError FILE_TOO_LARGE = new ServiceError(109L, App.me.getString(R.string.general_errors_file_size_exceeds_max_permitted_upload));
    public static ServiceError GENERAL = new ServiceError(111L, App.me.getString(R.string.general_errors_general));
    static {
        new ServiceError(113L,
                App.me.getString(R.string.general_errors_too_many_upload_request));
    }
    public static ServiceError SERVICE_UNAVAILABLE = new ServiceError(115L, App.me.getString(R.string.general_errors_service_unavailable));
    public static ServiceError PURCHASE_REQUIRED = new ServiceError(117L, App.me.getString(R.string.general_errors_purchase_required));
    public static ServiceError SERVICE_DISABLED_BY_USER = new ServiceError(119L, App.me.getString(R.string.general_errors_service_disabled_by_user));
    public static ServiceError APP_UPDATE_REQUIRED = new ServiceError(121L, App.me.getString(R.string.general_errors_app_updated_required));
    public static ServiceError LOCAL_IO_ERROR = new ServiceError(123L, App.me.getString(R.string.general_errors_local_io_exception));
    public static ServiceError NET_ERROR = new ServiceError(125L, App.me.getString(R.string.general_errors_net_error));
    public static ServiceError SERVER_ERROR = new ServiceError(127L, App.me.getString(R.string.general_errors_server));
    static {
        new ServiceError(1229L, App.me.getString(R.string.general_errors_pending));
        new ServiceError(131L, App.me.getString(R.string.general_errors_blocked));
    }
    public static ServiceError SHORT_PASSWORD = new ServiceError(133L, App.me.getString(R.string.general_errors_short_password_min4));
    public static ServiceError INVALID_EMAIL = new ServiceError(135L, App.me.getString(R.string.general_errors_invalid_email));
    public static ServiceError PASSWORD_MISMATCH = new ServiceError(137L, App.me.getString(R.string.general_errors_mismatching_passwords));
    static {
        new ServiceError(139L, App.me.getString(R.string.http_error_404));
    }
    public static ServiceError HTTP_OFFLINE = new ServiceError(141L, App.me.getString(R.string.http_error_510_temp_offline));
    public static ServiceError ABORTED = new ServiceError(143L, App.me.getString(R.string.error_aborted));


    /**
     * Marks an error whose message toString returns verbatim, with no fallback.
     */
    private static final Long MESSAGE_CODE = -10L;
    public final Long code;
    public String message;

    public ServiceError(Long code, String message){
        this.code = code;
        this.message = message;
    }

    /**
     * Replaces the text on this same instance and returns it; a null or empty msg keeps the old
     * text. When called on a shared constant such as GENERAL, the new text stays for every later
     * user of that constant.
     */
    public ServiceError withMessage(String msg){
        if(!TextUtils.isEmpty(msg))
            this.message = msg;
        return this;
    }
    @Override
    public boolean equals(Object obj) {
        // Two errors match when their codes match, whatever their messages, so GENERAL with a
        // custom message still equals GENERAL.
        return obj instanceof ServiceError && ((ServiceError)obj).code.equals(this.code);
    }

    @Override
    public int hashCode() {
        // Hashes only the code, which keeps it consistent with equals.
        return code.hashCode();
    }

    @Override
    public String toString() {
        // For code -10 the message is returned as it is, even when null. For any other code, a
        // null message gives the numbered label; for example, code 111 with no message gives that
        // label followed by " 111".
        if(this.code.equals(MESSAGE_CODE))
            return message;
        else
           return message!=null?message: App.me.getString(R.string.general_errors_number_) + " " + code;
    }
}
