/*
 * Adds a public static final String field hjRuntimeTarget to the given class, tagged with the
 * selected runtime name as its constant value.
 */
package soot.HjToJimple.jimple;

import soot.*;
import soot.tagkit.StringConstantValueTag;

public class HjRuntimeTranslator {
  public static void createHjRuntimeTargetField(SootClass mainClass) {
    SootField field = new SootField("hjRuntimeTarget", RefType.v("java.lang.String"),
        Modifier.PUBLIC | Modifier.STATIC | Modifier.FINAL);
    field.addTag(new StringConstantValueTag(TargetedHjRuntime.getName()));
    mainClass.addField(field);
  }
}
