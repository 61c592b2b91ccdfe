package org.zaldeno.evillage.social.helper;

public interface ErrorCallback {

    void onError(int errorCode, String errorMessage);
}
