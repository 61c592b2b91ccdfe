/*
 * Sends the app's social requests to the URL from ServerUrls.getSocialFacadeUrl() and turns each
 * reply into a response object. Each request method starts from SocialSession.buildRequestParams()
 * and adds a "dispatch" name plus its own fields. It then opens a POST through openConnection2 (a
 * form-encoded body built by buildQueryString) or openMultipartConnection (a multipart body with
 * optional files), reads the reply with SyncClient.readStream and hands it to a SocialSession
 * parser. Most methods return a CODE_NO_ACCOUNT response when no user is signed in. signIn and
 * getPosts store a new session through SocialSession.saveSession, and each request method releases
 * its connection in a finally block.
 */
package org.zaldeno.evillage.social.helper;

import android.text.TextUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.zaldeno.ebookpal.App;
import org.zaldeno.ebookpal.util.AppLogger;
import org.zaldeno.ebookpal.util.ServerUrls;
import org.zaldeno.evillage.R;
import org.zaldeno.evillage.social.json.SonSocialFacade;
import org.zaldeno.evillage.social.json.SonSocialPostResponse;
import org.zaldeno.evillage.social.json.SonSocialResponse;
import org.zaldeno.evillage.social.json.SonSocialUserList;
import org.zaldeno.evillage.social.json.SonSocialUserResponse;
import org.zaldeno.evillage.social.model.SocialPost;
import org.zaldeno.evillage.social.model.SocialUser;
import org.zaldeno.hermes.json.model.ErrorException;
import org.zaldeno.hermes.json.model.StringPair;
import org.zaldeno.hermes.json.model.SubTranscript;
import org.zaldeno.hermes.json.model.SyncClient;
import org.zaldeno.hermes.json.model.Transcript;
import org.zaldeno.utils.AppUtils;
import org.zaldeno.utils.ServiceError;

/**
 * Holds only static methods and no state. Each request blocks on network I/O, and Android rejects
 * network calls on the main thread, so these calls belong on a background thread.
 */
public class SocialRequests {

    /**
     * Posts text, an optional reply target, a related subtranscript and up to two files as
     * multipart form data. Returns the parsed reply, a CODE_NO_ACCOUNT response when nobody is
     * signed in, or null after any Throwable, which is logged.
     */
    public static SonSocialResponse sendSocialPost(SocialPost replyTo, SubTranscript relatedSubTranscript, Transcript relatedTranscript, String postText,
                                                   File image, File audio, UploadProgressCallback callback) {
        HttpURLConnection conn=null;

        if (SocialSession.getCurrentUser()==null){
            return new SonSocialResponse(SonSocialResponse.CODE_NO_ACCOUNT);
        }

        try{
            List<StringPair> params=SocialSession.buildRequestParams();
            params.add(new StringPair("dispatch", "send_social_post"));

            // Null or empty text adds no text field; other text is trimmed, so "  hi " is sent as
            // "hi".
            if (!TextUtils.isEmpty(postText)) {
                params.add(new StringPair("text", postText.trim()));
            }

            if (replyTo!=null){
                params.add(new StringPair("commentingOnId", String.valueOf(replyTo.getId())));
            }

            if(relatedSubTranscript!=null) {
                params.add(new StringPair("relatedSubtranscriptId", String.valueOf(relatedSubTranscript.getId())));
            }

            List<String> fieldNames=new ArrayList<>();
            List<File> files=new ArrayList<>();
            // A file is attached only if it exists and is non-empty. fieldNames and files must
            // stay index-aligned, because openMultipartConnection pairs them by position.
            if (image!=null && image.exists()&&image.length()>0){
                fieldNames.add("postImage");
                files.add(image);
            }

            // Logs whenever an image was passed, including one skipped above for being missing or
            // empty.
            if(image!=null){
                AppLogger.logInfo("Appended image file "+image.getName());
            }

            if (audio!=null && audio.exists()&&audio.length()>0){
                fieldNames.add("postAudio");
                files.add(audio);
            }

            // Uses 10 s to connect and 30 s to read. The whole body, files included, is already
            // written when this returns.
            conn = openMultipartConnection(ServerUrls.getSocialFacadeUrl(), params, 10000, 30000, fieldNames, files, callback);
            // A progress of 100 here means the body is fully written and the server's reply is
            // pending.
            if (callback!=null){
                callback.onProgress(100, App.me.getString(R.string.sending_social_post_text));
            }
            // getOutputStream already connected the request, so this call opens no second
            // connection; getInputStream then waits for the reply.
            conn.connect();

            String result = SyncClient.readStream(conn.getInputStream());
            SocialSession.logDebug("rsult"+result);
            return SocialSession.parseResponse(result);
        }catch(Throwable e) {
            SocialSession.logError(e);
        }
        finally {
            SyncClient.disconnectQuietly(conn);
        }
        return null;
    }


    /**
     * Fetches one user's profile. The socialUserId field is sent only when the id is non-null.
     * Returns null after any Exception rather than an error-code response.
     */
    public static SonSocialUserResponse  getUser(final Long socialUserId){
        if (SocialSession.getCurrentUser()==null){
            return new SonSocialUserResponse(SonSocialResponse.CODE_NO_ACCOUNT);
        }

        HttpURLConnection conn=null;
        try{
            List<StringPair> params=SocialSession.buildRequestParams();
            params.add(new StringPair("dispatch", "get_user"));

            if (socialUserId!=null) {
                params.add(new StringPair("socialUserId", String.valueOf(socialUserId)));
            }


            conn = openConnection2(ServerUrls.getSocialFacadeUrl(), params, 8000, 20000, false);

            conn.connect();

            String result = SyncClient.readStream(conn.getInputStream());
            SocialSession.logDebug("result: "+result);
            return SocialSession.parseUserResponse(result);
        }catch(Exception e){
            e.printStackTrace();
            return null;
        }finally {
            SyncClient.disconnectQuietly(conn);
        }
    }


    /**
     * Sends a like or an unlike. On success it copies the server's likes count and liked flag into
     * the given post, so callers see the change without refetching. Any Exception yields a
     * CODE_ERROR response instead of null.
     */
    public static SonSocialResponse likeOrUnlikePost(SocialPost post, boolean likeIt){
        HttpURLConnection conn=null;
        if (SocialSession.getCurrentUser()==null){
            return new SonSocialResponse(SonSocialResponse.CODE_NO_ACCOUNT);
        }

        try{
            List<StringPair> params=SocialSession.buildRequestParams();
            params.add(new StringPair("dispatch", "like_or_unlike"));
            params.add(new StringPair("socialPostId", String.valueOf(post.getId())));
            params.add(new StringPair("likeIt", String.valueOf(likeIt)));

            // Uses short timeouts for this small request: 4 s to connect and 10 s to read.
            conn = openConnection2(ServerUrls.getSocialFacadeUrl(), params, 4000, 10000, false);

            conn.connect();

            String result = SyncClient.readStream(conn.getInputStream());
            SocialSession.logDebug("result: "+result);

            SonSocialPostResponse response=SocialSession.parsePostResponse(result);

            if (response.isSuccess()){
                post.setLikesCount(response.getSocialPost().getLikesCount());
                post.setLikedByMe(response.getSocialPost().getLikedByMe());
            }
            return response;
        }catch(Exception e){
            e.printStackTrace();
            return new SonSocialResponse(SonSocialResponse.CODE_ERROR);
        }finally {
            SyncClient.disconnectQuietly(conn);
        }
    }


    /**
     * Follows or unfollows socialUser; followIt is sent under the field name followHer. On success
     * the server's followed flag is copied onto the given object; any Exception gives a CODE_ERROR
     * response.
     */
    public static SonSocialResponse followOrUnfollowUser(SocialUser socialUser, boolean followIt){
        HttpURLConnection conn=null;
        if (SocialSession.getCurrentUser()==null){
            return new SonSocialResponse(SonSocialResponse.CODE_NO_ACCOUNT);
        }
        SocialSession.logDebug("follow or unfollow requested...");
        try{
            List<StringPair> params=SocialSession.buildRequestParams();
            params.add(new StringPair("dispatch", "follow_or_unfollow"));
            params.add(new StringPair("socialUserId", String.valueOf(socialUser.getId())));
            params.add(new StringPair("followHer", String.valueOf(followIt)));

            conn = openConnection2(ServerUrls.getSocialFacadeUrl(), params, 4000, 10000, false);

            conn.connect();

            String result = SyncClient.readStream(conn.getInputStream());
            SocialSession.logDebug("result: "+result);

            SonSocialUserResponse response=SocialSession.parseUserResponse(result);

            if (response.isSuccess()){
                socialUser.setFollowedByMe(response.getSocialUser().getFollowedByMe());
            }else{
                SocialSession.logDebug("follow or unfollow failed.");
            }

            return response;
        }catch(Exception e){
            e.printStackTrace();
            return new SonSocialResponse(SonSocialResponse.CODE_ERROR);
        }finally {
            SyncClient.disconnectQuietly(conn);
        }
    }


    /**
     * Lists users of the given type. Each of maxId, socialUserId and searchTerm is sent only when
     * non-null, while type is always added as given. Returns the parsed list, or null after any
     * Exception.
     */
    public static SonSocialUserList getUsers(String type, Long socialUserId, String searchTerm, Long maxId){
        if (SocialSession.getCurrentUser()==null){
            return new SonSocialUserList(SonSocialResponse.CODE_NO_ACCOUNT);
        }

        HttpURLConnection conn=null;
        try{
            List<StringPair> params=SocialSession.buildRequestParams();
            params.add(new StringPair("dispatch", "get_users"));
            params.add(new StringPair("type", type));
            if (maxId!=null) {
                params.add(new StringPair("maxId", String.valueOf(maxId)));
            }
            if (socialUserId!=null) {
                params.add(new StringPair("socialUserId", String.valueOf(socialUserId)));
            }


            if (searchTerm!=null) {
                params.add(new StringPair("searchTerm", searchTerm));
            }


            conn = openConnection2(ServerUrls.getSocialFacadeUrl(), params, 8000, 20000, false);

            conn.connect();

            String result = SyncClient.readStream(conn.getInputStream());
            SocialSession.logDebug("result: "+result);
            return SocialSession.parseUserList(result);
        }catch(Exception e){
            e.printStackTrace();
            return null;
        }finally {
            SyncClient.disconnectQuietly(conn);
        }
    }

    /**
     * @param refreshSocialUser  will also refresh the current user that is logged in, very good way to update user data
     */
    public static SonSocialFacade getPosts(Long socialUserId, String type, Long postId, String searchTerm, Long maxId, boolean refreshSocialUser){
        // Fetches posts. socialUserId, maxId, postId (sent as socialPostId) and searchTerm are
        // added only when non-null, while type and refreshSocialUser are always sent.
        if (SocialSession.getCurrentUser()==null){
            return new SonSocialFacade(SonSocialResponse.CODE_NO_ACCOUNT);
        }
        HttpURLConnection conn=null;
        try{
            List<StringPair> params=SocialSession.buildRequestParams();
            params.add(new StringPair("dispatch", "get_posts"));
            params.add(new StringPair("type", type));

            if (socialUserId!=null) {
                params.add(new StringPair("socialUserId", String.valueOf(socialUserId)));
            }



            if (maxId!=null) {
                params.add(new StringPair("maxId", String.valueOf(maxId)));
            }
            if (postId!=null) {
                params.add(new StringPair("socialPostId", String.valueOf(postId)));
            }

            if (searchTerm!=null) {
                params.add(new StringPair("searchTerm", searchTerm));
            }



            params.add(new StringPair("refreshSocialUser", String.valueOf(refreshSocialUser)));

            conn = openConnection2(ServerUrls.getSocialFacadeUrl(), params, 8000, 20000, false);

            conn.connect();

            String result = SyncClient.readStream(conn.getInputStream());
            SocialSession.logDebug("result: "+result);
            SonSocialFacade facade=SocialSession.parseFacade(result);
            // Only a successful reply carrying a refreshed user replaces the stored session, using
            // that user and the refreshed JWT. In every other case the current session is left as
            // it was.
            if (facade!=null && facade.isSuccess()){
                if (facade.getSonSocialPostList()!=null) {
                    SocialUser refreshedSocialUser = facade.getSonSocialPostList().getRefreshedSocialUser();
                    if (facade.getSonSocialPostList() != null && refreshedSocialUser != null) {
                        SocialSession.saveSession(refreshedSocialUser, facade.getSonSocialPostList().getRefreshedJwt());
                    }
                }
            }
            return facade;
        }catch(Throwable e){
            e.printStackTrace();
            return null;
        }finally {
            SyncClient.disconnectQuietly(conn);
        }
    }



    /**
     * Updates the display name, email exposure and avatar. exposeEmail and deleteCustomAvatar are
     * always sent. The name is sent trimmed and only when non-empty, and the photo only when the
     * file exists and is non-empty. Returns null after any Throwable.
     */
    public static SonSocialUserResponse updateSocialUserProfile(File userPhoto,
                                                                String displayName,
                                                                boolean exposeEmail, boolean deleteCustomAvatar,
                                                                UploadProgressCallback callback) {
        HttpURLConnection conn=null;

        if (SocialSession.getCurrentUser()==null){
            return new SonSocialUserResponse(SonSocialResponse.CODE_NO_ACCOUNT);
        }

        try{
            List<StringPair> params=SocialSession.buildRequestParams();
            params.add(new StringPair("dispatch", "update_social_user_profile"));

            if (!TextUtils.isEmpty(displayName)){
                params.add(new StringPair("displayName",displayName.trim()));
            }



            params.add(new StringPair("exposeEmail",String.valueOf(exposeEmail)));
            params.add(new StringPair("deleteCustomAvatar",String.valueOf(deleteCustomAvatar)));

            List<String> fieldNames=new ArrayList<>();
            List<File> files=new ArrayList<>();
            if (userPhoto!=null && userPhoto.exists()&&userPhoto.length()>0){
                fieldNames.add("userPhoto");
                files.add(userPhoto);
            }

            conn = openMultipartConnection(ServerUrls.getSocialFacadeUrl(), params, 10000, 30000, fieldNames, files, callback);
            if (callback!=null){
                // Shows the same sending_social_post_text string once the upload body has been
                // written.
                callback.onProgress(100, App.me.getString(R.string.sending_social_post_text));
            }
            conn.connect();

            String result = SyncClient.readStream(conn.getInputStream());
            SocialSession.logDebug("result"+result);
            return SocialSession.parseUserResponse(result);
        }catch(Throwable e) {
            SocialSession.logError(e);
            return null;
        }
        finally {
            SyncClient.disconnectQuietly(conn);
        }
    }

    /**
     * Deletes a post by id. A null id still goes out, since String.valueOf on a null Long gives
     * the text "null". Returns parseResponse's result, or null after a Throwable.
     */
    public static SonSocialResponse deleteSocialPost(Long socialPostId) {
        HttpURLConnection conn=null;

        if (SocialSession.getCurrentUser()==null){
            return new SonSocialUserResponse(SonSocialResponse.CODE_NO_ACCOUNT);
        }

        try{
            List<StringPair> params=SocialSession.buildRequestParams();
            params.add(new StringPair("dispatch", "delete_social_post"));
            params.add(new StringPair("socialPostId", String.valueOf(socialPostId)));
            conn = openConnection2(ServerUrls.getSocialFacadeUrl(), params, 6000, 10000, false);


            conn.connect();

            String result = SyncClient.readStream(conn.getInputStream());
            SocialSession.logDebug("result"+result);
            return SocialSession.parseResponse(result);
        }catch(Throwable e) {
            SocialSession.logError(e);
            return null;
        }
        finally {
            SyncClient.disconnectQuietly(conn);
        }
    }

    /**
     * Builds and fully writes a multipart POST, then returns the connection with its request body
     * closed, so the caller only reads the reply. fileNames and files are paired by index, and
     * fields is extended in place with one Length entry per file.
     */
    public static HttpURLConnection openMultipartConnection(String serverUrl, List<StringPair> fields, Integer connectTimeout, Integer readTimeout, List<String> fileNames, List<File> files, UploadProgressCallback callback) throws IOException, ErrorException {
        URL url = new URL(serverUrl);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestProperty("User-Agent", "");
        conn.setRequestMethod("POST");
        // When a timeout is null, it falls back to 15 s to connect or 90 s to read.
        conn.setConnectTimeout(connectTimeout != null ? connectTimeout : 15000);
        conn.setReadTimeout(readTimeout != null ? readTimeout : 90000);
        // A redirect reply is handed back to the caller, not followed.
        conn.setInstanceFollowRedirects(false);

        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.setUseCaches(false);
        conn.setRequestProperty("Connection", "Keep-Alive");
        conn.setRequestProperty("ENCTYPE", "multipart/form-data");
        // This boundary must match the one written before every part and in the closing line
        // below.
        conn.setRequestProperty("Content-Type",
                "multipart/form-data;boundary=" + SyncClient.multipartBoundary);

        try {
        OutputStream outputStream = conn.getOutputStream();
        DataOutputStream writer = new DataOutputStream(new BufferedOutputStream(outputStream));

        // Send each file's size as an extra "<field>Length" form field
        for (int i = 0; i < files.size(); i++) {
            File uploadFile = files.get(i);
            // This changes the caller's list. For example, a 2048-byte file under postImage adds
            // postImageLength=2048 before the fields are encrypted and written.
            fields.add(new StringPair(fileNames.get(i)+"Length", String.valueOf(uploadFile.length())));
        }

        //Append other fields
        List<StringPair> encryptedList=Encryptor.encryptAll(fields);
        // Text parts are written from the list returned by Encryptor.encryptAll, so the Length
        // entries added above pass through it too.
        for(StringPair pair: encryptedList){
            writeFormField(writer, pair.first, pair.second);
        }

        // The total of all file sizes serves both the limit check and the progress denominator.
        long fullUploadSize=0;
        for(int i=0; i<files.size(); i++){
            File uploadFile = files.get(i);
            fullUploadSize+=uploadFile.length();
        }

        SocialSession.logDebug("Full upload size is "+ AppUtils.formatFileSize(fullUploadSize, true));

        // The cap is three times the configured upload maximum, and 3L makes the product a long; a
        // maximum of 1000 allows a total of 3000. Going over it reports silently and throws
        // FILE_TOO_LARGE before any file byte is written.
        if (fullUploadSize>SyncClient.ConfigHolder.getConfig().getUserFileUploadMaxSize()*3L){
            SyncClient.reportSilently( "User file size exceeded upload limit: "+fullUploadSize);
            throw new ErrorException(ServiceError.FILE_TOO_LARGE);
        }



        // Pushes the buffered text parts out before the file loop begins.
        writer.flush();
        // Files are copied in chunks of 51200 bytes.
        int maxBufferSize = 1024 * 50;
        byte[] buffer = new byte[maxBufferSize];


        long completedUpload=0;
        for (int i=0; i<files.size(); i++) {
            File uploadFile=files.get(i);
            AppLogger.logInfo("uploading file "+uploadFile.getName()+", size is "+uploadFile.length()+", field name is "+fileNames.get(i));

            // Each file part is written as a boundary line, a Content-Disposition header naming
            // the field and file, a binary transfer header, a blank line, and then the raw bytes.
            writer.writeBytes(SyncClient.boundaryPrefix + SyncClient.multipartBoundary + SyncClient.lineBreak);
            String fileHeader="Content-Disposition: form-data; name=\""+fileNames.get(i)+"\";filename=\""
                    + uploadFile.getName()
                    + "\"" + SyncClient.lineBreak;
            writer.writeBytes(fileHeader);
            writer.writeBytes("Content-Transfer-Encoding: binary" + SyncClient.lineBreak);
            writer.writeBytes(SyncClient.lineBreak);
            // A file that vanished after the size check still gets its header, followed by an
            // empty body.
            if (uploadFile.exists()) {
                try (FileInputStream inputStream = new FileInputStream(uploadFile)) {
                    int bytesRead;
                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        writer.write(buffer, 0, bytesRead);
                        completedUpload+=bytesRead;
                        // Progress is bytes sent over the total, by integer division. With files
                        // of 100000 and 50000 bytes, the first 51200-byte chunk reports
                        // 51200*100/150000 = 34. The fullUploadSize check avoids dividing by zero.
                        if (callback!=null && fullUploadSize > 0) {
                            callback.onProgress((int) (completedUpload * 100 / fullUploadSize), App.me.getString(R.string.sending_social_post_files));
                        }
                    }
                }
            }


            // Indicates end of this content part.
            writer.flush();
            writer.writeBytes(SyncClient.lineBreak);
            writer.flush();
        }
        // The closing boundary has boundaryPrefix on both sides and ends the multipart body.
        writer.writeBytes(SyncClient.boundaryPrefix + SyncClient.multipartBoundary + SyncClient.boundaryPrefix + SyncClient.lineBreak);




        writer.flush();
        // Closing the streams completes the request body, and the caller then reads the reply.
        writer.close();
        outputStream.close();
        return conn;
        } catch (IOException | ErrorException | RuntimeException e) {
            // If this throws, the caller's conn variable is still null, so its finally block could
            // not release this connection.
            SyncClient.disconnectQuietly(conn);
            throw e;
        }
    }






    /**
     * Writes one text part: a boundary line, a Content-Disposition header with the field name, a
     * blank line, the value and a line break. writeBytes writes one byte per char, keeping only
     * each char's low eight bits.
     */
    public static void writeFormField(DataOutputStream writer, String fieldName, String fieldValue) throws IOException {
        writer.writeBytes(SyncClient.boundaryPrefix + SyncClient.multipartBoundary + SyncClient.lineBreak);
        writer.writeBytes("Content-Disposition: form-data; name=\"" + fieldName + "\"" + SyncClient.lineBreak);
        writer.writeBytes(SyncClient.lineBreak);
        writer.writeBytes(fieldValue);
        writer.writeBytes(SyncClient.lineBreak);
    }




    /**
     * Opens the connection through SyncClient.openConnection and writes the parameters as a UTF-8
     * form-encoded body. The stream is closed afterwards, so the returned connection is ready for
     * reading. Every caller in this class passes addApiParams as false.
     */
    public static HttpURLConnection openConnection2(String baseUrl, List<StringPair> parameters, Integer connectTimeout, Integer readTimeout, boolean addApiParams) throws IOException {
        HttpURLConnection conn = SyncClient.openConnection(baseUrl, parameters, connectTimeout, readTimeout, addApiParams);

        OutputStream os = conn.getOutputStream();
        BufferedWriter writer = new BufferedWriter(
                new OutputStreamWriter(os, "UTF-8"));
        writer.write(buildQueryString(parameters));
        writer.flush();
        writer.close();
        os.close();

        return conn;
    }
    /**
     * Joins the pairs returned by Encryptor.encryptAll as name=value, with & between pairs. Each
     * side is URL-encoded in UTF-8, so a space becomes + and & becomes %26. If encryptAll yields
     * no pairs, the result is an empty string.
     */
    public static String buildQueryString(List<StringPair> parameters) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        List<StringPair> encryptedList=Encryptor.encryptAll(parameters);
        for(StringPair pair: encryptedList){
            // The first flag puts & only between pairs, never before the first one.
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(pair.getFirst(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(pair.getSecond(), "UTF-8"));
        }

        return result.toString();
    }





    /**
     * Sends googleJwt to sign in and has no signed-in check. A successful reply saves its user and
     * JWT through SocialSession.saveSession; the method returns null after any Throwable.
     */
    public static SonSocialUserResponse signIn(String googleJwt) {
        HttpURLConnection conn=null;
        try {
            List<StringPair> params=SocialSession.buildRequestParams();
            params.add(new StringPair("dispatch", "sign_in"));

            params.add(new StringPair("googleJwt",googleJwt));


            conn = openConnection2(ServerUrls.getSocialFacadeUrl(), params, 6000, 12000, false);

            conn.connect();

            String result = SyncClient.readStream(conn.getInputStream());
            // The response carries the session token, so only its arrival is logged
            SocialSession.logDebug("sign in result received");

            SonSocialUserResponse socialUserResponse=SocialSession.parseUserResponse(result);
            if (socialUserResponse!=null && socialUserResponse.isSuccess()){
                SocialSession.saveSession(socialUserResponse.getSocialUser(), socialUserResponse.getJwt());
            }
            return socialUserResponse;
        }catch(Throwable e) {
            SocialSession.logError(e);
        }
        finally {
            SyncClient.disconnectQuietly(conn);
        }
        return null;
    }


    /**
     * Reports a post, or a user when post is null, with reportType sent as flagType; if both are
     * given, the post wins. With neither, it logs and returns null without any request. No
     * signed-in check is made.
     */
    public static SonSocialResponse reportSocial(SocialPost post, SocialUser socialUser, int reportType) {
        HttpURLConnection conn=null;
        try{
            List<StringPair> params=SocialSession.buildRequestParams();
            params.add(new StringPair("dispatch", "report_social"));
            if(post!=null){
                params.add(new StringPair("socialPostId", String.valueOf(post.getId())));
            }else if(socialUser!=null){
                params.add(new StringPair("socialUserId", String.valueOf(socialUser.getId())));
            }else{
                AppLogger.logInfo("nothing to report!");
                return null;
            }

            params.add(new StringPair("flagType", String.valueOf(reportType)));

            conn = openConnection2(ServerUrls.getSocialFacadeUrl(), params, 5000, 10000, false);

            conn.connect();

            String result = SyncClient.readStream(conn.getInputStream());
            SocialSession.logDebug("result"+result);
            return SocialSession.parseResponse(result);
        }catch(Throwable e) {
            // Errors are logged here and reach the null return below.
            SocialSession.logError(e);
        }finally {
            SyncClient.disconnectQuietly(conn);
        }
        return null;
    }
}
