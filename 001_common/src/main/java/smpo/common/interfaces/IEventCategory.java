/*
 * Mutable record of an event category: an id and description, plus the text colour, background
 * colour and image used to display it.
 */
package smpo.common.interfaces;

public interface IEventCategory
{
	public String getBgColor();
	public String getColor();
	public String getDescription();
	public long getId();
	public String getImage();
	public void setBgColor(String bgColor);
	public void setColor(String color);
	public void setDescription(String description);
	public void setId(long id);
	public void setImage(String image);
}
