/*
 * Mutable event code record that links an id and its descriptions to a category through the
 * category id.
 */
package smpo.common.interfaces;

public interface IEventCode
{
	long getCategoryID();

	String getDescription();

	String getExtDescription();

	long getId();

	void setCategoryID(long categoryID);

	void setDescription(String description);

	void setExtDescription(String extDescription);

	void setId(long id);
}
