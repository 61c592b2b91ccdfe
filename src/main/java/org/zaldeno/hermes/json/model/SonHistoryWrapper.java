/*
 * Serializable bean carrying a list of History records, a user count and a deprecated position
 * value; the accessors only read or overwrite these fields.
 */
package org.zaldeno.hermes.json.model;

import java.io.Serializable;
import java.util.List;

import org.zaldeno.ebookpal.dal.model.History;

public class SonHistoryWrapper implements Serializable {
	
	private List<History> mostReads;
	private Long usersCount;
	/**
	 * The annotation does not stop this field from being serialized with the others; it only makes
	 * uses of it compile with a warning.
	 */
	@Deprecated
	private Long yourPosition;
	public List<History> getMostReads() {
		return mostReads;
	}
	public Long getUsersCount() {
		return usersCount;
	}
	@Deprecated
	public Long getYourPosition() {
		return yourPosition;
	}
	public void setMostReads(List<History> mostReads) {
		this.mostReads = mostReads;
	}
	public void setUsersCount(Long usersCount) {
		this.usersCount = usersCount;
	}
	public void setYourPosition(Long yourPosition) {
		this.yourPosition = yourPosition;
	}
	
	

}
