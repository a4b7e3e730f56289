/*
 * Builds a method's region tree by scanning its units. Calls to an hj.lang.Region method are
 * markers: end closes the innermost open region and records its end unit, and any other Region
 * method opens a child region of that name. All other units go into the innermost open region's
 * units.
 */
package soot.HjToJimple.jimple;

import java.util.ArrayDeque;
import java.util.Deque;

import soot.*;
import soot.HjToJimple.util.RSTNode;
import soot.jimple.InvokeStmt;

public class HjRSTTranslator {
  private static HjRSTTranslator instance;

  public static HjRSTTranslator v() {
    if (instance == null) {
      instance = new HjRSTTranslator();
    }
    return instance;
  }

  public void rebuildRST(Body body, RSTNode parent, Unit first) {
    if (parent == null) {
      parent = new RSTNode("method", null);
      body.getMethod().removeTag(RSTNode.NAME);
      body.getMethod().addTag(parent);
    }
    Deque<RSTNode> open = new ArrayDeque<>();
    open.push(parent);
    // The scan stops when the chain ends or when an end closes parent itself, so a rebuild from a
    // given unit stops at that region's end.
    for (Unit unit = first == null ? body.getUnits().getFirst() : first; unit != null && !open.isEmpty();
        unit = body.getUnits().getSuccOf(unit)) {
      SootMethodRef ref = unit instanceof InvokeStmt ? ((InvokeStmt) unit).getInvokeExpr().getMethodRef() : null;
      String marker = ref != null && ref.getDeclaringClass().getName().equals("hj.lang.Region") ? ref.getName() : "";
      if (marker.isEmpty()) {
        open.peek().units.add(unit);
      } else if (marker.equals("end")) {
        open.pop().end = unit;
      } else {
        RSTNode child = new RSTNode(marker, unit);
        open.peek().children.add(child);
        open.push(child);
      }
    }
  }
}
