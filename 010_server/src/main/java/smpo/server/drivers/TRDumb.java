/*
 * Transmitter prototype with a fixed name, description and version, assigned to broadcasts found
 * without a transmitter.
 */
package smpo.server.drivers;

import smpo.server.prototypes.TRPrototype;

public class TRDumb extends TRPrototype {


  public TRDumb() {
    super();
    this.name = "Dumb";
    this.description = "Неопределен";
    this.version = "0.0.0";
  }
}
