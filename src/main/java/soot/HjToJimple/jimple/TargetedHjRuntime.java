/*
 * Reads the hj.runtime property on each call and defaults to hf; adaptive also counts as
 * work-first, and any other name, such as lifo, matches none.
 */
package soot.HjToJimple.jimple;

/** hj.runtime: hf (default), wf or adaptive. */
public class TargetedHjRuntime {
  public static String getName() {
    return System.getProperty("hj.runtime", "hf");
  }

  public static boolean isRuntimeWorkStealingHelpFirst() {
    return getName().equals("hf");
  }

  public static boolean isRuntimeWorkStealingWorkFirst() {
    return getName().equals("wf") || isRuntimeWorkStealingAdaptive();
  }

  public static boolean isRuntimeWorkStealingAdaptive() {
    return getName().equals("adaptive");
  }
}
