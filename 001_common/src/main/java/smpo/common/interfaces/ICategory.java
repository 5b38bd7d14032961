/*
 * Identifiable category whose only property is a mutable name.
 */
package smpo.common.interfaces;

public interface ICategory extends IIdentifiable<ICategory> {

  public String getName();

  public void setName(String name);

}
