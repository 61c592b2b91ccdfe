/*
 * Holds the signed-in social user and static helpers for social screens: session storage, request
 * parameters, JSON parsing, view binding, and error and time text. The user is stored as JSON
 * under pref p66 and cached in currentUser. getCurrentUser refills that cache on demand, and
 * saveSession and clearSession invalidate it. The JWT lives under p67, and a locally generated
 * security token is stored encrypted under p69. buildRequestParams gathers these for requests, and
 * showRetry clears the session on certain error codes. Every member is static, so this state is
 * shared across the whole process.
 */
package org.zaldeno.evillage.social.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

import org.zaldeno.ebookpal.util.AppLogger;
import org.zaldeno.ebookpal.util.ServerUrls;
import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.ebookpal.util.crypto.PbeAesCipher;
import org.zaldeno.evillage.R;
import org.zaldeno.evillage.social.BaseSignInActivity;
import org.zaldeno.evillage.social.BaseSocialFragment;
import org.zaldeno.evillage.social.SocialMarker;
import org.zaldeno.evillage.social.SocialViewImageActivity;
import org.zaldeno.evillage.social.json.BooleanDeserializer;
import org.zaldeno.evillage.social.json.SonSocialFacade;
import org.zaldeno.evillage.social.json.SonSocialPostResponse;
import org.zaldeno.evillage.social.json.SonSocialResponse;
import org.zaldeno.evillage.social.json.SonSocialUserList;
import org.zaldeno.evillage.social.json.SonSocialUserResponse;
import org.zaldeno.evillage.social.model.SocialPost;
import org.zaldeno.evillage.social.model.SocialUser;
import org.zaldeno.hermes.json.model.StringPair;
import org.zaldeno.hermes.json.model.SyncClient;
import org.zaldeno.hermes.views.CircleRectView;
import org.zaldeno.utils.AppUtils;

public class SocialSession {

    public static boolean verboseLogging = false;
    /**
     * Cache of the user parsed from p66. Null means it was not loaded yet or was cleared, and
     * getCurrentUser reparses it on next use.
     */
    private static SocialUser currentUser;
    /**
     * Filled from resources on the first isAllowedText call, then kept for the process.
     */
    private static String[] blockedWords;
    /**
     * Gates logError and logDebug, which print only while this is true.
     */
    private static boolean debugMode = false;



    public static boolean isFeatureEnabled() {
        // Hard-coded to false, so every caller sees the feature as off.
        return false;
    }

    public static void saveSession(SocialUser user, String jwToken) {
        if (user == null)
            return;

        // The user is written first and the cache dropped after, so the reload below reads back
        // what was just stored rather than the old user.
        UserPrefs.setPref("p66", createGson().toJson(user));
        currentUser = null;
        getCurrentUser();//reload
        // A null token leaves the stored JWT in place, so a user can be saved without touching the
        // token.
        if (jwToken != null)
            UserPrefs.setPref("p67", jwToken);

    }


    public static boolean isOwnPost(SocialPost post) {
        return (post != null && getCurrentUser() != null && post.getSocialUserId().equals(getCurrentUser().getId()));
    }

    public static boolean isAuthError(SonSocialResponse response) {
        // True for the expired, no-account, invalid-signature and security-error codes. A null
        // response is not an auth error.
        return ((response != null) && (SonSocialResponse.CODE_EXPIRED.equals(response.getResponseCode()) || SonSocialResponse.CODE_NO_ACCOUNT.equals(response.getResponseCode()) || SonSocialResponse.CODE_INVALID_SIGNATURE.equals(response.getResponseCode()) || SonSocialResponse.CODE_SECURITY_ERROR.equals(response.getResponseCode())));
    }

    public static boolean isExpired(SonSocialResponse response){
        return (response != null)  && (response.getResponseCode() != null) && (response.getResponseCode().equals(SonSocialResponse.CODE_EXPIRED));
    }

    public static void clearSession() {
        UserPrefs.removePref("p66");
        UserPrefs.removePref("p67");
        // The security token under p69 is not removed, so it survives a sign-out.
        currentUser = null;
    }

    /**
     * Order: base params from SyncClient, then jwt and email when present, then securityToken,
     * which is added even when getSecurityToken returns null.
     */
    public static List<StringPair> buildRequestParams() {
        SocialUser socialUser = getCurrentUser();
        List<StringPair> inputs = SyncClient.buildBaseParams();
        String jwt = getJwt();
        if (jwt != null) {
            inputs.add(new StringPair("jwt", jwt));
        }
        // Email comes from the cached user, so it is absent before any saveSession or after
        // clearSession.
        if (socialUser != null && socialUser.getEmail() != null) {
            inputs.add(new StringPair("email", socialUser.getEmail()));
        }
        inputs.add(new StringPair("securityToken", getSecurityToken()));
        return inputs;
    }


    /**
     * Null input and any parse error both return null, so a missing stored user and an unreadable
     * one both read as no user.
     */
    public static SocialUser parseUser(String json) {
        if (json == null)
            return null;
        SocialUser socialUser = null;
        try {
            Type listType = new TypeToken<SocialUser>() {}.getType();
            socialUser = createGson().fromJson(json, listType);

        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
        return socialUser;
    }


    /**
     * Like the other parse methods here, any Throwable during parsing yields null. A null json
     * also gives null, since Gson returns null for it.
     */
    public static SonSocialUserList parseUserList(String json) {
        SonSocialUserList object;
        try {
            Type listType = new TypeToken<SonSocialUserList>() {}.getType();
            object = createGson().fromJson(json, listType);

        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
        return object;
    }

    public static SonSocialFacade parseFacade(String json) {
        SonSocialFacade facade;
        try {
            Type listType = new TypeToken<SonSocialFacade>() {}.getType();
            facade = createGson().fromJson(json, listType);
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
        return facade;
    }

    public static SonSocialPostResponse parsePostResponse(String json) {

        SonSocialPostResponse object;
        try {
            Type listType = new TypeToken<SonSocialPostResponse>() {}.getType();
            object = createGson().fromJson(json, listType);

        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
        return object;
    }

    public static SonSocialResponse parseResponse(String json) {
        SonSocialResponse object;
        try {
            Type listType = new TypeToken<SonSocialResponse>() {}.getType();
            object = createGson().fromJson(json, listType);

        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
        return object;
    }

    public static SonSocialUserResponse parseUserResponse(String json) {

        SonSocialUserResponse object;
        try {
            Type listType = new TypeToken<SonSocialUserResponse>() {}.getType();
            object = createGson().fromJson(json, listType);

        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
        return object;
    }


    public static String getJwt() {
        return UserPrefs.getPref("p67");

    }

    /**
     * A new Gson on each call, with BooleanDeserializer registered for Boolean. Every parse method
     * reads through it, and saveSession writes through it.
     */
    static Gson createGson() {
        GsonBuilder b = new GsonBuilder();
        b.registerTypeAdapter(Boolean.class, new BooleanDeserializer());
        return b.create();
    }


    /**
     * Returns the plaintext token. On first use it is built from the current millis, a dash and a
     * random number below 1000000 (for example 123456789-42517), then stored only in encrypted,
     * Base64 form.
     */
    public static String getSecurityToken() {
        try {
            String token = UserPrefs.getPref("p69");
            if (token == null) {
                token = String.valueOf(System.currentTimeMillis()) + "-" + AppUtils.randomIntBelow(1000000);
                UserPrefs.setPref("p69", Base64.encodeToString(PbeAesCipher.encrypt(token.getBytes("utf-8")), Base64.DEFAULT));
                // The first call returns the fresh plaintext directly instead of reading back the
                // stored copy.
                return token;
            } else {
                return new String(PbeAesCipher.decrypt(Base64.decode(token, Base64.DEFAULT)));
            }
        } catch (Throwable e) {
            // Any failure in encryption, Base64 decoding or decryption is reported to Crashlytics
            // and gives null. The stored value is left as it was.
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return null;
    }

    public static void bindUserHeader(Context context, SocialUser user, View topRoot) {
        // Nothing is bound once the host activity is finishing.
        if (context instanceof Activity && ((Activity)context).isFinishing())
            return;

        if (user == null)
            user = SocialSession.getCurrentUser();

        TextView textSocialActivityTitle = topRoot.findViewById(R.id.textSocialActivityTitle);
        ImageView btnUserAvatar = (ImageView) topRoot.findViewById(R.id.btnImageSocialUserAvatar);

        // With no user, either passed in or stored, the title and avatar are hidden. Either view
        // may be absent from the layout, hence the null checks.
        if (user == null) {
            if (textSocialActivityTitle != null)
                textSocialActivityTitle.setVisibility(View.GONE);

            if(btnUserAvatar != null)
                btnUserAvatar.setVisibility(View.GONE);
        } else {
            if (textSocialActivityTitle != null) {
                textSocialActivityTitle.setVisibility(View.VISIBLE);
                textSocialActivityTitle.setText(SocialSession.getDisplayName(context, user));
            }
            if(btnUserAvatar != null) {
                btnUserAvatar.setVisibility(View.VISIBLE);

                SocialImageLoader.loadImage(btnUserAvatar, getAvatarUrl(context, user), false);
            }

        }
    }


    public static void logError(Throwable throwable) {
        if (debugMode) {
            AppLogger.log("", throwable);
        }
    }

    public static void logDebug(String message) {
        if (debugMode) {
            AppLogger.logInfo(message);
        }
    }

    /**
     * A user is cached after the first successful parse. If p66 is absent or unreadable, null is
     * cached, so the pref is read again on every call.
     */
    public static SocialUser getCurrentUser() {
        if (currentUser != null)
            return currentUser;
        currentUser = parseUser(UserPrefs.getPref("p66"));
        return currentUser;
    }

    /*
     * For null user, current user will be used by the method
     * */
    public static void loadAvatar(Context context, SocialUser socialUser, ImageView imageView) {
        SocialImageLoader.loadImage(imageView, getAvatarUrl(context, socialUser), false);
    }

    /*
     * For null user, current user will be used by the method
     * */
    public static String getAvatarUrl(Context context, SocialUser socialUser) {
        // Precedence: an uploaded photo name turned into a server URL, then the Google photo URL,
        // else null.
        if (socialUser == null)
            socialUser = getCurrentUser();
        if (socialUser != null) {
            if (!TextUtils.isEmpty(socialUser.getPhotoName())) {
                return ServerUrls.getSocialImageUrl(socialUser.getPhotoName());
            } else if (!TextUtils.isEmpty(socialUser.getGooglePhotoUrl())) {
                return socialUser.getGooglePhotoUrl();
            }
        }
        return null;
    }

    public static String getPostDisplayName(SocialPost socialPost) {
        // Uses the post's own display name and falls back to the Google name when it is empty or
        // null. There is no current-user fallback here, so socialPost must be non-null.
        return (!TextUtils.isEmpty(socialPost.getSocialUserDisplayName())) ? socialPost.getSocialUserDisplayName() : socialPost.getSocialUserGoogleDisplayName();
    }

    public static String getPostAvatarUrl(SocialPost socialPost) {
        return (!TextUtils.isEmpty(socialPost.getSocialUserPhotoName())) ? ServerUrls.getSocialImageUrl(socialPost.getSocialUserPhotoName()) : socialPost.getSocialUserGooglePhotoUrl();

    }

    /**
     * Same fallbacks as getAvatarUrl: the chosen display name, then the Google name, else null.
     */
    public static String getDisplayName(Context context, SocialUser socialUser) {
        if (socialUser == null) {
            socialUser = getCurrentUser();
        }
        if (socialUser != null) {
            if (!TextUtils.isEmpty(socialUser.getDisplayName())) {
                return socialUser.getDisplayName();
            } else if (!TextUtils.isEmpty(socialUser.getGoogleDisplayName())) {
                return socialUser.getGoogleDisplayName();
            }
        }
        return null;
    }

    public static void loadAvatar(Context context, SocialPost socialPost, ImageView imageView) {
        // Same precedence as getPostAvatarUrl. If the Google URL is null too, loadImage returns
        // without loading anything.
        if (!TextUtils.isEmpty(socialPost.getSocialUserPhotoName())) {
            SocialImageLoader.loadImage(imageView, ServerUrls.getSocialImageUrl(socialPost.getSocialUserPhotoName()), false);
        } else {
            SocialImageLoader.loadImage(imageView, socialPost.getSocialUserGooglePhotoUrl(), false);
        }
    }

    /**
     * Returns its input unchanged; bindUserProfile passes the email through it.
     */
    public static String normalize(String parameter) {
        return parameter;
    }

    public static boolean isCurrentUser(SocialUser user) {
        // Compares by sub, whereas isOwnPost and isCurrentUserId compare by id.
        return ((user != null) && (getCurrentUser() != null) && user.getSub().equals(getCurrentUser().getSub()));
    }

    public static boolean isCurrentUserId(Long userId) {
        return ((userId != null) && (getCurrentUser() != null) && userId.equals(getCurrentUser().getId()));
    }

    public static void showRetry(final Handler mainHandler, final BaseSignInActivity parent, BaseSocialFragment parentFragment, SonSocialResponse response, final boolean retryable, final Runnable runnable, final SocialMarker marker) {
        // Returns early when the fragment's view is not ready or the activity is finishing.
        // Otherwise parent or parentFragment must be non-null, and parent takes precedence.
        if ((parentFragment != null && !parentFragment.isViewReady()) || (parent != null && parent.isFinishing())) {
            return;
        }
        final View parentView;
        final Context context;
        if (parent != null) {
            parentView = parent.findViewById(R.id.linRetry);
            context = parent;
        } else {
            parentView = parentFragment.getView().findViewById(R.id.linRetry);
            context = parentFragment.getActivity();
        }
        if(response != null && response.getResponseCode() != null) {
            // The expired, invalid-signature and security-error codes drop the stored session
            // before the message shows. Unlike isAuthError, the no-account code does not.
            if (response.getResponseCode().equals(SonSocialResponse.CODE_EXPIRED) || response.getResponseCode().equals(SonSocialResponse.CODE_INVALID_SIGNATURE) || response.getResponseCode().equals(SonSocialResponse.CODE_SECURITY_ERROR)) {
                SocialSession.clearSession();
            }
        }
         // View changes are posted through mainHandler so they run on that handler's thread.
         mainHandler.post(new Runnable() {

            @Override
            public void run() {

                // Errors that cannot be retried just hide the panel, with no message.
                if (!retryable) {
                    parentView.setVisibility(View.GONE);
                } else {
                    // Without a runnable the panel is still shown, and any click listener set
                    // earlier stays attached.
                    if (runnable != null) {
                        parentView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                runnable.run();
                            }
                        });
                    }

                    parentView.setVisibility(View.VISIBLE);
                    ((TextView) parentView.findViewById(R.id.textRetry)).setText(getErrorMessage(context, response));
                }
            }
        });
    }

    /**
     * Null counts as valid. Each entry of invalid_social_display_name is lowercased and searched
     * for as a substring of the trimmed, lowercased name. If that list held "admin", then "The
     * Admin " would fail. Names that pass still go through isAllowedText.
     */
    public static boolean isValidDisplayName(Context context, String newName) {
        if (newName == null)
            return true;
        for (String word : context.getResources().getStringArray(R.array.invalid_social_display_name)) {
            word = word.toLowerCase();
            if (newName.trim().toLowerCase().contains(word)) {
                return false;
            }
        }
        return isAllowedText(context, newName);
    }

    public static boolean isAllowedText(Context context, String text) {
        if (text == null)
            return true;
        // Cached from the first caller's resources, and later calls with other contexts reuse it.
        if (blockedWords == null) {
            blockedWords = context.getResources().getStringArray(R.array.blocked_social_word_for_words);
        }
        for (String word : blockedWords) {
            word = word.toLowerCase();
            if (text.trim().toLowerCase().contains(word)) {
                return false;
            }
        }

        return true;
    }

    public static void bindUserProfile(final Context context, final SocialUser user, View topRoot) {

        // Unlike bindUserHeader, there is no current-user fallback, so a null user binds nothing.
        // Each view looked up below is used without a null check, so topRoot must contain all of
        // them.
        if (user == null)
            return;
        ImageView btnImageSocialUserAvatar = topRoot.findViewById(R.id.btnImageSocialUserAvatar);
        TextView textEmail = (TextView) topRoot.findViewById(R.id.textSocialUserEmail);
        TextView userDisplayName = topRoot.findViewById(R.id.textSocialUserDisplayName);
        TextView userBio = topRoot.findViewById(R.id.textSocialUserBio);
        TextView userJoined = topRoot.findViewById(R.id.textSocialUserJoinedData);
        TextView userFollowing = topRoot.findViewById(R.id.textSocialUserFollowingCount);
        TextView userFollower = topRoot.findViewById(R.id.textSocialUserFollowersCount);

        SocialImageLoader.loadImage(btnImageSocialUserAvatar, SocialSession.getAvatarUrl(context, user), false);
        textEmail.setText(SocialSession.normalize(user.getEmail()));

        userDisplayName.setText(SocialSession.getDisplayName(topRoot.getContext(), user));
        userBio.setText(user.getBio());
        userJoined.setText("Joined " + AppUtils.formatPersianDate(user.getJoinedAt(), true));
        userFollowing.setText(AppUtils.formatCompactCount(user.getFollowingCount()));
        userFollower.setText(AppUtils.formatCompactCount(user.getFollowersCount()));

        btnImageSocialUserAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              Intent i = new Intent(context, SocialViewImageActivity.class);
              i.putExtra("url", getAvatarUrl(context, user));
              i.putExtra("circleAnimation", true);
                // An Activity host gets a shared-element transition named
                // "btnImageSocialUserAvatar" plus the avatar's circle radius. The clicked view is
                // cast, so the avatar view must be a CircleRectView.
                if (context instanceof Activity && v != null) {
                    androidx.core.util.Pair<View, String> pair1 = androidx.core.util.Pair.create(v, "btnImageSocialUserAvatar");
                    if (v != null) {
                        i.putExtra("civ_radius", ((CircleRectView) v).getCircleRadius());
                    }
                    AppUtils.startActivityWithSharedElements((Activity) context, i, new androidx.core.util.Pair[]{pair1});
                } else {
                    // Any other context starts the viewer without a shared element.
                    context.startActivity(i);
                    if (context instanceof  Activity) {
                        ((Activity) context).overridePendingTransition(R.anim.slide_in_bottom, 0);
                    }
                }
            }
        });
    }

    /**
     * msDifference must be non-null. Units are taken largest first, and only the first non-zero
     * one is shown, with a year counted as 364 days and a month as 30. For example, 90,000,000 ms
     * has 0 years, 0 months and 1 day of 86,400,000, so it returns 1 followed by day_en. 400 days
     * gives 1 year and drops the remainder. No separator is added between number and word.
     */
    public static String formatTimeAgo(Context context, Long msDifference) {
        if (msDifference <= 0)
            return context.getString(R.string.now);

        // 52 * 7 is computed as an int, but the long literal makes the full product long, so it
        // cannot overflow.
        long years = msDifference / (52 * 7 * 86400000l);
        msDifference = msDifference % (52 * 7 * 86400000l);
        if (years > 0)
            return years + pluralize(years, context.getString(R.string.year_en), context.getString(R.string.years_en));
        long months = msDifference / (30 * 86400000l);
        msDifference = msDifference % (30 * 86400000l);
        if (months > 0)
            return months + pluralize(months, context.getString(R.string.month_en), context.getString(R.string.months_en));
        long days = msDifference / (86400000l);
        msDifference = msDifference % (86400000l);
        if (days > 0)
            return days + pluralize(days, context.getString(R.string.day_en), context.getString(R.string.days_en));
        long hours = msDifference / (3600000l);
        msDifference = msDifference % (3600000l);
        if (hours > 0)
            return hours + pluralize(hours, context.getString(R.string.hour_en), context.getString(R.string.hours_en));
        long minutes = msDifference / (60000l);
        msDifference = msDifference % (60000l);
        if (minutes > 0)
            return minutes + pluralize(minutes, context.getString(R.string.min_en), context.getString(R.string.mins_en));

        // Below one minute the result is in seconds. Differences under 1000 ms give 0 with the
        // plural word.
        long seconds = msDifference / 1000l;
        return seconds + pluralize(seconds, context.getString(R.string.second_en), context.getString(R.string.seconds_en));
    }

    private static String pluralize(long amount, String singular, String plural) {
        // Only exactly 1 takes the singular; 0 and every larger count take the plural.
        if (amount == 1)
            return singular;
        else
            return plural;
    }

    /**
     * Precedence: a null response gives the social general error. Any non-empty server message
     * wins over the code and is cut to 400 characters. A null or unknown code gives the general
     * error.
     */
    public static String getErrorMessage(Context context, SonSocialResponse errorResponse) {
        if (errorResponse == null) {
            return context.getString(R.string.social_errors_general);
        } else if (!TextUtils.isEmpty(errorResponse.getResponseMessage())) {
            return AppUtils.truncate(errorResponse.getResponseMessage(), 400);
        } else if (errorResponse.getResponseCode() == null) {
            return context.getString(R.string.general_errors_general);
        } else {
            Integer code = errorResponse.getResponseCode();
            if (code.equals(SonSocialResponse.CODE_ERROR)) {
                return context.getString(R.string.general_errors_general);
            } else if (code.equals(SonSocialResponse.CODE_EXPIRED)) {
                return context.getString(R.string.social_errors_expired);
            } else if (code.equals(SonSocialResponse.CODE_INVALID_SIGNATURE)) {
                return context.getString(R.string.social_errors_invalid_signature);
            } else if (code.equals(SonSocialResponse.CODE_NO_ACCOUNT)) {
                return context.getString(R.string.social_errors_expired);
            } else if (code.equals(SonSocialResponse.CODE_SERVICE_TEMP_DOWN)) {
                return context.getString(R.string.social_errors_service_down);
            } else if (code.equals(SonSocialResponse.CODE_TOO_MANY_REQUEST)) {
                return context.getString(R.string.social_errors_too_many_requests);
            } else if (code.equals(SonSocialResponse.CODE_USER_SUSPENDED)) {
                return context.getString(R.string.social_errors_suspended_user);
            } else if (code.equals(SonSocialResponse.CODE_FILE_UPLOAD_MISMATCHING_SIZE)) {
                return context.getString(R.string.social_errors_mismatching_upload_file_size);
            } else if (code.equals(SonSocialResponse.CODE_SECURITY_ERROR)) {
                return context.getString(R.string.social_errors_google_security_error);
            } else if (code.equals(SonSocialResponse.CODE_GOOGLE_SERVICE_NOT_REACHABLE)) {
                return context.getString(R.string.social_errors_google_service_not_reachable);
            } else {
                return context.getString(R.string.general_errors_general);
            }
        }

    }
}
