package hj.lang;

/** Stand-in for the HJ front end: finish() and async() open a region, end() closes it. */
public class Region {
  public static void finish() {
  }

  public static void async() {
  }

  public static void end() {
  }
}
