/*
 * A node version such as "v1.6.0" or "v1.7.0-rc.2": three numbers, an optional leading "v" and an
 * optional pre-release tag after a dash. Versions order by their numbers; a pre-release comes
 * before the release of the same numbers, and two tags compare part by part, numeric parts as
 * numbers. EMPTY stands for a peer that has not reported a version yet.
 */
package brs;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Version implements Comparable<Version> {

  private static final Pattern FORMAT = Pattern.compile("^v?(\\d{1,9})\\.(\\d{1,9})\\.(\\d{1,9})(?:-([0-9A-Za-z.]+))?$");

  public static final Version EMPTY = new Version(0, 0, 0, null);

  private final int major;
  private final int minor;
  private final int patch;
  private final String prerelease;

  private Version(int major, int minor, int patch, String prerelease) {
    this.major = major;
    this.minor = minor;
    this.patch = patch;
    this.prerelease = prerelease;
  }

  /**
   * Throws IllegalArgumentException for text that is not a version, for example "1.6" or "v1.x.0".
   */
  public static Version parse(String version) {
    if (version == null) {
      throw new IllegalArgumentException("version is null");
    }
    Matcher m = FORMAT.matcher(version.trim());
    if (!m.matches()) {
      throw new IllegalArgumentException("not a version: " + version);
    }
    String tag = m.group(4);
    if (tag != null && (tag.startsWith(".") || tag.endsWith(".") || tag.contains(".."))) {
      throw new IllegalArgumentException("not a version: " + version);
    }
    return new Version(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)), tag);
  }

  public boolean isPrelease() {
    return prerelease != null;
  }

  public boolean isNotSet() {
    return equals(EMPTY);
  }

  public boolean isGreaterThan(Version other) {
    return compareTo(other) > 0;
  }

  public boolean isGreaterThanOrEqualTo(Version other) {
    return compareTo(other) >= 0;
  }

  @Override
  public int compareTo(Version other) {
    int c = Integer.compare(major, other.major);
    if (c == 0) c = Integer.compare(minor, other.minor);
    if (c == 0) c = Integer.compare(patch, other.patch);
    if (c != 0) return c;
    if (prerelease == null || other.prerelease == null) {
      return prerelease == null ? (other.prerelease == null ? 0 : 1) : -1;
    }
    String[] a = prerelease.split("\\.");
    String[] b = other.prerelease.split("\\.");
    for (int i = 0; i < Math.min(a.length, b.length); i++) {
      boolean numA = a[i].chars().allMatch(Character::isDigit);
      boolean numB = b[i].chars().allMatch(Character::isDigit);
      if (numA && numB) {
        c = new java.math.BigInteger(a[i]).compareTo(new java.math.BigInteger(b[i]));
      } else if (numA != numB) {
        c = numA ? -1 : 1;
      } else {
        c = a[i].compareTo(b[i]);
      }
      if (c != 0) return c;
    }
    return Integer.compare(a.length, b.length);
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof Version)) return false;
    Version v = (Version) o;
    return major == v.major && minor == v.minor && patch == v.patch && Objects.equals(prerelease, v.prerelease);
  }

  @Override
  public int hashCode() {
    return Objects.hash(major, minor, patch, prerelease);
  }

  @Override
  public String toString() {
    return "v" + major + "." + minor + "." + patch + (prerelease == null ? "" : "-" + prerelease);
  }
}
