/*
 * In every application-class method with a body, removes the markers of each finish that has
 * exactly one async and no units of its own, so the async's code runs inline. The region tree is
 * rebuilt first and then walked recursively.
 */
package soot.HjToJimple.jimple;

import java.util.Arrays;

import soot.*;
import soot.HjToJimple.Util;
import soot.HjToJimple.util.RSTNode;

/** finish { async S } runs S in sequence. */
public class HjRedundantAsyncElim {
  private static HjRedundantAsyncElim instance;

  public static HjRedundantAsyncElim v() {
    if (instance == null) {
      instance = new HjRedundantAsyncElim();
    }
    return instance;
  }

  public void raeTransform() {
    for (SootClass appClass : Scene.v().getApplicationClasses()) {
      for (SootMethod method : appClass.getMethods()) {
        if (method.hasActiveBody()) {
          HjRSTTranslator.v().rebuildRST(method.getActiveBody(), null, null);
          eliminate(Util.getRSTNode(method), method.getActiveBody().getUnits());
        }
      }
    }
  }

  private void eliminate(RSTNode node, UnitPatchingChain units) {
    for (RSTNode child : node.children) {
      RSTNode async = child.children.size() == 1 ? child.children.get(0) : null;
      if (child.kind.equals("finish") && child.units.isEmpty() && async != null && async.kind.equals("async")) {
        // Example: finish { async { fill(...) } } in Example.main leaves only the fill call; the
        // patching chain moves jumps off the removed markers.
        units.removeAll(Arrays.asList(child.begin, async.begin, async.end, child.end));
      }
      eliminate(child, units);
    }
  }
}
