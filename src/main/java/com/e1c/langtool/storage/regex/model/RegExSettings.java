package com.e1c.langtool.storage.regex.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The contents of a regex dictionary file: its language, a comment and the translation rules, tried
 * in order.
 */
public class RegExSettings {

	private String languageCode;
	private String comment;
	private List<RegExItem> items;

	public String getLanguageCode() {
		return languageCode;
	}

	public void setLanguageCode(String languageCode) {
		this.languageCode = languageCode;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	/**
	 * Creates and stores an empty list on first access, so callers can add to the result.
	 */
	public List<RegExItem> getItems() {
		if (items == null) {
			items = new ArrayList<>();
		}
		return items;
	}

	/**
	 * @return true if the file holds no rules
	 */
	public boolean isEmpty() {
		return getItems().isEmpty();
	}
}
