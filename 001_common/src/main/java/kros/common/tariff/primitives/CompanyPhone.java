/*
 * A phone number and its comment, both empty text until set; the setters return the phone so it
 * can be built in one chained expression, and CompanyInfo.pack writes the number before the
 * comment.
 */
package kros.common.tariff.primitives;

/**
 * A phone of a company, with a comment.
 */
public class CompanyPhone {
	private String number = "";
	private String comment = "";

	public CompanyPhone setNumber(String number) {
		this.number = number;
		return this;
	}

	public String getNumber() {
		return number;
	}

	public CompanyPhone setComment(String comment) {
		this.comment = comment;
		return this;
	}

	public String getComment() {
		return comment;
	}
}
