/*
 * Typed read access to the node's settings. A value comes from the network parameters when they
 * fix it, else from node.properties, else from node-default.properties, else from the Prop's own
 * default.
 */
package brs.props;

import anne.net.NetworkParameters;

import java.util.List;

public interface PropertyService {

  boolean getBoolean(Prop<Boolean> prop);

  int getInt(Prop<Integer> prop);

  String getString(Prop<String> prop);

  /** A ';' separated value as a list, blanks dropped; the Prop's default when unset. */
  List<String> getStringList(Prop<String> prop);

  /** The value stored under key, or null; for keys built at run time such as "AD.type.subtype". */
  String getPropertyStringRaw(String key);

  /** Splits a ';' separated value the way getStringList does. */
  List<String> getManualStringList(String value);

  void setNetworkParameters(NetworkParameters parameters);
}
