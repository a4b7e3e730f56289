/*
 * Adds HjWSTranslator to Soot's whole-program pack as phase wjtp.hjws, then runs soot.Main on the
 * arguments.
 */
package soot.HjToJimple;

import soot.PackManager;
import soot.Transform;
import soot.HjToJimple.jimple.HjWSTranslator;

public class Main {
  public static void main(String[] args) {
    PackManager.v().getPack("wjtp").add(new Transform("wjtp.hjws", HjWSTranslator.v()));
    soot.Main.main(args);
  }
}
