/*
 * Describes an endpoint by protocol, address and port, lets callers set a socket timeout, and
 * carries an untyped resource.
 */
package smpo.common.interfaces;

import java.net.InetAddress;
import java.net.SocketException;

import smpo.common.enums.Protocol;

public interface IConnector {

  void setSoTimeout(int timeout) throws SocketException;

  Protocol getProtocol();

  InetAddress getAddress();

  int getPort();

  Object getResource();

  void setResource(Object o);
}
