/*
 * Reads settings from a java.util.Properties, usually node.properties chained to
 * node-default.properties as its defaults. A value that does not parse as the setting's type is
 * logged and the Prop's default is used instead, so one typo does not stop the node.
 */
package brs.props;

import anne.net.NetworkParameters;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropertyServiceImpl implements PropertyService {

  private static final Logger logger = LoggerFactory.getLogger(PropertyServiceImpl.class);

  private final Properties properties;
  private NetworkParameters parameters;

  public PropertyServiceImpl(Properties properties) {
    this.properties = properties;
  }

  @Override
  public void setNetworkParameters(NetworkParameters parameters) {
    this.parameters = parameters;
  }

  private String value(String key) {
    if (parameters != null) {
      String fixed = parameters.getProperty(key);
      if (fixed != null) {
        return fixed;
      }
    }
    return properties.getProperty(key);
  }

  @Override
  public String getPropertyStringRaw(String key) {
    return value(key);
  }

  @Override
  public boolean getBoolean(Prop<Boolean> prop) {
    String v = value(prop.getName());
    if (v != null) {
      String t = v.trim().toLowerCase();
      if (t.equals("true") || t.equals("yes") || t.equals("on") || t.equals("1")) return true;
      if (t.equals("false") || t.equals("no") || t.equals("off") || t.equals("0")) return false;
      logger.warn("{} is not a boolean: '{}', using {}", prop.getName(), v, prop.getDefaultValue());
    }
    return Boolean.TRUE.equals(prop.getDefaultValue());
  }

  @Override
  public int getInt(Prop<Integer> prop) {
    String v = value(prop.getName());
    if (v != null) {
      try {
        return Integer.parseInt(v.trim());
      } catch (NumberFormatException e) {
        logger.warn("{} is not a number: '{}', using {}", prop.getName(), v, prop.getDefaultValue());
      }
    }
    return prop.getDefaultValue() == null ? 0 : prop.getDefaultValue();
  }

  @Override
  public String getString(Prop<String> prop) {
    String v = value(prop.getName());
    return v == null ? prop.getDefaultValue() : v.trim();
  }

  @Override
  public List<String> getStringList(Prop<String> prop) {
    String v = value(prop.getName());
    return getManualStringList(v == null ? prop.getDefaultValue() : v);
  }

  @Override
  public List<String> getManualStringList(String value) {
    if (value == null || value.trim().isEmpty()) {
      return Collections.emptyList();
    }
    List<String> list = new ArrayList<>();
    for (String part : value.split(";")) {
      String t = part.trim();
      if (!t.isEmpty()) {
        list.add(t);
      }
    }
    return list;
  }
}
