/*
 * One setting: the key it has in the .properties files and the value used when no file sets it.
 */
package brs.props;

public class Prop<T> {

  private final String name;
  private final T defaultValue;

  public Prop(String name, T defaultValue) {
    this.name = name;
    this.defaultValue = defaultValue;
  }

  public String getName() {
    return name;
  }

  public T getDefaultValue() {
    return defaultValue;
  }

  @Override
  public String toString() {
    return name;
  }
}
