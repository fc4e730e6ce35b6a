/*
 * Shared AWT colour constants, plus a mapping from AntTrack status to one of them. forAntStatus
 * gives gray, yellow, red, green, blue or pink for the six listed statuses, and white smoke for
 * null or any status not listed.
 */
package anne.peer;

import anne.ANTOR.AntTrack;

import java.awt.Color;

public class ANNEColors {
  
  /**
   * The fields are public and not final, so a reassignment anywhere changes the colour for every
   * user.
   */
  public static Color COLOR_ORANGE = new Color(255,174,0); 
  public static Color COLOR_DARK_RED = new Color(255,17,17); 
  public static Color COLOR_RED = new Color(255,0,0);
  public static Color COLOR_YELLOW = new Color(254,254,23); 
  public static Color COLOR_LIGHT_YELLOW = new Color(252,252,145); 
  public static Color COLOR_YELLOW_TINT = new Color(64,64,6);
  public static Color COLOR_GREEN = new Color(24,199,24); 
  public static Color COLOR_MATTE = new Color(23,23,23);
  public static Color COLOR_BLACK =  new Color(0,0,0);
  public static Color COLOR_WHITESMOKE = new Color(245,245,245);
  public static Color COLOR_TEIL = new Color(2,205,220);
  public static Color COLOR_GRAY = new Color(204,204,204);
  public static Color COLOR_LIGHT_GRAY = new Color(234,234,234);
  public static Color COLOR_DARK_GRAY = new Color(103,103,103);
  public static Color COLOR_PURPLE = new Color(171,7,255);
  public static Color COLOR_PINK = new Color(254,23,223);
  public static Color COLOR_LIGHT_PINK = new Color(255,219,219);   
  /**
   * Alpha 0 makes this colour fully transparent, whatever its RGB values.
   */
  public static Color COLOR_TRANSPARENT = new Color(254,254,254,0);
  public static Color COLOR_DARK_BLUE = new Color(0,0,102);
  public static Color COLOR_BLUE = new Color(0,153,255);
  
  public static Color forAntStatus( AntTrack.AntTrackStatus s) {
    // Null is checked first because switching on a null enum throws NullPointerException.
    if (s == null) return COLOR_WHITESMOKE;
    switch (s) {
      case ATS_NOT_STARTED:
        return COLOR_GRAY;
       case ATS_PENDING:
      return COLOR_YELLOW;
       case ATS_FAILED:
        return COLOR_RED;
       case ATS_DONE:
        return COLOR_GREEN;
       case ATS_SENT:
        return COLOR_BLUE;
       case ATS_PRELOADED:
        return COLOR_PINK;
    }
    // Reached by any status the switch does not list.
    return COLOR_WHITESMOKE;
  }
    

   
}
