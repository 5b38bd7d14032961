/*
 * Builds sensor types from the SensorType enum instead of the database.
 */
package smpo.server.data;

import java.util.ArrayList;
import java.util.List;

import smpo.common.enums.SensorType;
import smpo.common.prototypes.SensorTypePrototype;

public class TailType extends SensorTypePrototype {

  /**
   * Returns one entry per enum constant, in declaration order, with the constant as English name
   * and its getDescription() as Russian name.
   */
  public static List<TailType> list() {
    List<TailType> ret = new ArrayList<>();
    for (int i = 0; i < SensorType.values().length; i++) {
      TailType tt = new TailType();
      tt.setNameEng(SensorType.values()[i]);
      tt.setNameRus(SensorType.values()[i].getDescription());
      ret.add(tt);
    }
    return ret;
  }

}
