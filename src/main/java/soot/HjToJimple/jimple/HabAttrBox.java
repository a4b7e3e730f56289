/*
 * Holds per-method translation data: the fast-clone method that calls are redirected to, a frame
 * class, and whether the method is a generated exec method rather than a cloned original.
 */
package soot.HjToJimple.jimple;

import soot.SootClass;
import soot.SootMethod;

public class HabAttrBox {
  private SootMethod fastClone;
  private SootClass frameClass;
  private boolean execMethod;

  public SootMethod getFastClone() {
    return fastClone;
  }

  public void setFastClone(SootMethod fastClone) {
    this.fastClone = fastClone;
  }

  public void setFrameClass(SootClass frameClass) {
    this.frameClass = frameClass;
  }

  public boolean isExecMethod() {
    return execMethod;
  }

  public void setExecMethod(boolean execMethod) {
    this.execMethod = execMethod;
  }
}
