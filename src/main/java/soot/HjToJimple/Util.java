/*
 * Tells whether a method is a static void main(String[]), and reads the RSTNode tag attached to a
 * method.
 */
package soot.HjToJimple;

import soot.SootMethod;
import soot.HjToJimple.util.RSTNode;

public class Util {
  public static boolean isMainMethod(SootMethod method) {
    return method.isStatic() && method.getSubSignature().equals("void main(java.lang.String[])");
  }

  public static RSTNode getRSTNode(SootMethod method) {
    return (RSTNode) method.getTag(RSTNode.NAME);
  }
}
