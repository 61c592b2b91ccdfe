/*
 * Pairs an HTML string with a Long version time stamp; both are null until set, and the pair is
 * Serializable.
 */
package org.zaldeno.hermes.json.model;

import java.io.Serializable;

public class SonGrammarHtmlWrapper implements Serializable {
	private String html;
	private Long htmlVersionTimestamp;

	public String getHtml() {
		return html;
	}

	public Long getHtmlVersionTimestamp() {
		return htmlVersionTimestamp;
	}

	public void setHtml(String html) {
		this.html = html;
	}

	public void setHtmlVersionTimestamp(Long htmlVersionTimestamp) {
		this.htmlVersionTimestamp = htmlVersionTimestamp;
	}
}
