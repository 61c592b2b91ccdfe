/*
 * A checked Throwable that carries a ServiceError; the constructor always overwrites the GENERAL
 * default.
 */
package org.zaldeno.hermes.json.model;

import org.zaldeno.utils.ServiceError;

public class ErrorException extends Throwable {

	public ServiceError error = ServiceError.GENERAL;
	public ErrorException(ServiceError error) {
		this.error = error;
	}
	
}
