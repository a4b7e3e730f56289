/*
 * Input for the translator tests, with regions marked by Region calls. main has, inside a try that
 * catches Exception, a finish holding an async with a nested async, then a finish holding only one
 * async. Fill.run spawns one async inside a finish, and Skip.run is empty.
 */
package hjin;

import hj.lang.Region;

public class Example {
  public static void main(String[] args) {
    int[] out = new int[4];
    int n = args.length;
    try {
      Region.finish();
      Region.async();
      out[0] = n + 1;
      Region.async();
      out[1] = n;
      Region.end();
      Region.end();
      fill(new Fill(), out);
      Region.end();
    } catch (Exception e) {
      out[0] = -1;
    }
    Region.finish();
    Region.async();
    fill(new Skip(), out);
    Region.end();
    Region.end();
    System.out.println(sum(out));
  }

  static void fill(Task task, int[] out) {
    task.run(out);
  }

  static int sum(int[] out) {
    try {
      return Math.addExact(out[0], out[3]);
    } catch (ArithmeticException e) {
      return 0;
    }
  }
}

interface Job {
  void run(int[] out);
}

interface Task extends Job {
  void run(int[] out);
}

class Fill implements Task {
  public void run(int[] out) {
    Region.finish();
    Region.async();
    out[2] = 3;
    Region.end();
    out[3] = 4;
    Region.end();
  }
}

class Skip implements Task {
  public void run(int[] out) {
  }
}
