/*
 * Base for the social responses. It holds a numeric code and a message, plus an optional refreshed
 * JWT and refreshed user that can ride along with any payload. Subclasses add payload fields and
 * hand the code up through the one-argument constructor. Success means the code equals CODE_OK.
 * Equality compares only the codes.
 */
package org.zaldeno.evillage.social.json;

import java.io.Serializable;

import org.zaldeno.evillage.social.model.SocialUser;

public class SonSocialResponse implements Serializable {
    public Integer getResponseCode() {
        return responseCode;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    private Integer responseCode;
    private String responseMessage;
    private String refreshedJwt;

    public String getRefreshedJwt() {
        return refreshedJwt;
    }

    public void setRefreshedJwt(String refreshedJwt) {
        this.refreshedJwt = refreshedJwt;
    }

    public SocialUser getRefreshedSocialUser() {
        return refreshedSocialUser;
    }

    public void setRefreshedSocialUser(SocialUser refreshedSocialUser) {
        this.refreshedSocialUser = refreshedSocialUser;
    }

    private SocialUser refreshedSocialUser;

    /**
     * These are boxed Integers, so isSuccess and equals compare them with equals rather than ==.
     */
    public static final Integer CODE_OK = 0;
    public static final Integer CODE_NO_ACCOUNT = 1;
    public static final Integer CODE_EXPIRED = 2;
    public static final Integer CODE_INVALID_SIGNATURE = 3;
    public static final Integer CODE_USER_SUSPENDED = 4;
    public static final Integer CODE_SERVICE_TEMP_DOWN = 5;
    public static final Integer CODE_TOO_MANY_REQUEST = 6;
    public static final Integer CODE_ERROR = 7;
    public static final Integer CODE_FILE_UPLOAD_MISMATCHING_SIZE = 8;
    public static final Integer CODE_SECURITY_ERROR = 9;
    public static final Integer CODE_GOOGLE_SERVICE_NOT_REACHABLE = 10;

    /**
     * Goes through setResponseCode, so a null code is stored as is.
     */
    public SonSocialResponse(Integer responseCode) {
        setResponseCode(responseCode);
    }

    public SonSocialResponse() {

    }

    /**
     * Two responses are equal when this code is non-null and equals the other's code, whatever
     * their messages, payloads or subclasses. A response with a null code equals nothing, not even
     * itself.
     */
    @Override
    public boolean equals(Object obj) {
        boolean toRet = false;
        if( obj instanceof SonSocialResponse){
            if(responseCode != null && responseCode.equals(((SonSocialResponse) obj).getResponseCode())){
                toRet = true;
            }
        }
        return toRet;
    }

    /**
     * A null code counts as failure, because CODE_OK.equals(null) is false.
     */
    public boolean isSuccess() {
        return CODE_OK.equals(responseCode);
    }
    public void setResponseCode(Integer responseCode) {
        this.responseCode = responseCode;
    }

    public void setResponseMessage(String responseMessage) {
        this.responseMessage = responseMessage;
    }
}
