/*
 * For each trap that catches Throwable, Exception or RuntimeException, adds a WstException trap
 * over the same range. It goes ahead of that trap so it matches first, and its handler, appended
 * at the end of the body, catches and rethrows. needExceptionInjection tells whether a body has
 * such a trap.
 */
package soot.workstealing;

import soot.*;
import soot.jimple.Jimple;

public class WstExceptionInjector {
  private final SootClass wstException = Scene.v().getSootClass("hj.runtime.ws.WstException");

  public static boolean needExceptionInjection(Body body) {
    return body.getTraps().stream().anyMatch(WstExceptionInjector::catchesAll);
  }

  public void injectWstException(Body body) {
    Jimple jimple = Jimple.v();
    // Iterates a copy, because the loop inserts traps into the chain.
    for (Trap trap : body.getTraps().toArray(new Trap[0])) {
      if (catchesAll(trap)) {
        Local exception = jimple.newLocal("$wst" + body.getLocalCount(), wstException.getType());
        body.getLocals().add(exception);
        Unit handler = jimple.newIdentityStmt(exception, jimple.newCaughtExceptionRef());
        body.getUnits().add(handler);
        body.getUnits().add(jimple.newThrowStmt(exception));
        Trap wstTrap = jimple.newTrap(wstException, trap.getBeginUnit(), trap.getEndUnit(), handler);
        body.getTraps().insertBefore(wstTrap, trap);
      }
    }
  }

  // Such a trap would swallow the runtime's WstException
  private static boolean catchesAll(Trap trap) {
    return trap.getException().getName().matches("java.lang.(Throwable|Exception|RuntimeException)");
  }
}
