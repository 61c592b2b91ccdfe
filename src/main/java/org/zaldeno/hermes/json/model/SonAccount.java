/*
 * Carries either a signed-in user's email and photo URL or an error code and message. It is built
 * from a Google sign-in account, from a ServiceError, or from the two error values directly, and
 * no constructor fills both halves.
 */
package org.zaldeno.hermes.json.model;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.io.Serializable;

import org.zaldeno.utils.ServiceError;

public class SonAccount implements Serializable{
private String email;
private String photoUrl;
private Long errorCode;
private String errorMessage;



public SonAccount(Long errorCode, String errorMessage) {
	super();
	this.errorCode = errorCode;
	this.errorMessage = errorMessage;
}
public String getEmail() {
	return email;
}
public Long getErrorCode() {
	return errorCode;
}
public String getErrorMessage() {
	return errorMessage;
}
public String getPhotoUrl() {
	return photoUrl;
}
public void setEmail(String email) {
	this.email = email;
}
public void setErrorCode(Long errorCode) {
	this.errorCode = errorCode;
}
public void setErrorMessage(String errorMessage) {
	this.errorMessage = errorMessage;
}
public void setPhotoUrl(String photoUrl) {
	this.photoUrl = photoUrl;
}

public SonAccount() {
}

/**
 * Delegates to the error constructor, so email and photoUrl stay null; a null serviceError throws
 * NullPointerException on the field access.
 */
public SonAccount(ServiceError serviceError){
	this(serviceError.code, serviceError.message);
}

/**
 * photoUrl becomes the Uri's string form, or null when the account has no photo; the error fields
 * stay null.
 */
public SonAccount(GoogleSignInAccount account){
	this.setEmail(account.getEmail());
	this.setPhotoUrl(account.getPhotoUrl() != null ? account.getPhotoUrl().toString() : null);
}
}
