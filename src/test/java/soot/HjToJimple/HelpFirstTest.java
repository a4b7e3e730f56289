/*
 * Translates the hjin classes and checks the written Jimple with regular expressions. translate
 * sets the hj.runtime policy and runs the whole-program pass into target/hjout-<policy> as Jimple,
 * then writes class files from the same bodies; out names that folder and is shared with
 * WorkFirstTest. The tests cover spawns inside finish calls, exec methods and the frame's run
 * switch, worker arguments on calls and implementors, WstException traps, and the error for an
 * unknown policy.
 */
package soot.HjToJimple;

import static org.junit.Assert.*;

import java.nio.file.*;
import java.util.regex.*;

import org.junit.BeforeClass;
import org.junit.Test;

import soot.PackManager;
import soot.HjToJimple.jimple.HjWSTranslator;
import soot.options.Options;

public class HelpFirstTest {
  static String out;

  @BeforeClass
  public static void translate() {
    translate("hf");
  }

  // One run a JVM, with class output after the Jimple
  static void translate(String policy) {
    System.setProperty("hj.runtime", policy);
    out = "target/hjout-" + policy;
    Main.main(("-w -pp -cp target/test-classes -allow-phantom-refs -no-bodies-for-excluded -no-writeout-body-releasing "
        + "-f J -d " + out + " hjin.Example hjin.Task hjin.Fill hjin.Skip hjin.Job").split(" "));
    // A second output pass as class files; -no-writeout-body-releasing keeps the bodies for it.
    Options.v().set_output_format(Options.output_format_class);
    PackManager.v().runBodyPacks();
    PackManager.v().writeOutput();
  }

  static String jimple(String className) throws Exception {
    return Files.readString(Path.of(out, className + ".jimple"));
  }

  @Test
  public void regionsBecomeExecMethodsSpawnedThroughFrames() throws Exception {
    String example = jimple("hjin.Example");
    // Captures the frame class (group 1) and the spawn id (group 2) within one block between
    // startFinish and stopFinish.
    Matcher spawn = Pattern.compile("startFinish[^}]*new (\\S+);[^}]*id> = (\\d+);[^}]*push[^}]*stopFinish")
        .matcher(example);
    assertTrue(spawn.find() && !example.contains("main(java.lang.String[])") && !example.contains("pop"));
    String exec = "main$" + spawn.group(2) + "(hj.runtime.ws.Worker";
    assertTrue(example.matches("(?s).*" + Pattern.quote(exec + ", int, int[])") + "[^}]*push.*"));
    String run = jimple(spawn.group(1));
    assertTrue(run.contains("case " + spawn.group(2) + ":") && run.contains(exec + ",int,int[])>"));
    assertTrue(example.contains("hjRuntimeTarget> = \"hf\""));
    // Three pieces means exactly two exec methods, the nested async pair, since the lone async was
    // inlined.
    assertEquals(3, example.split("static void main\\$").length);
    assertFalse(example.contains("hj.lang.Region"));
    assertTrue(jimple("hjin.Fill").matches("(?s).*startFinish.*push.*\\[3\\] = 4;.*stopFinish.*"));
  }

  @Test
  public void callersAndImplementorsTakeTheWorker() throws Exception {
    String example = jimple("hjin.Example");
    assertTrue(example.contains("<hjin.Task: void run(hj.runtime.ws.Worker,int[])>(worker, r1)"));
    // Two calls to fill pass the worker first.
    assertEquals(3, example.split("void fill\\(hj.runtime.ws.Worker,hjin.Task,int\\[\\]\\)>\\(worker").length);
    assertFalse(jimple("hjin.Job").contains("run(int[])"));
    assertTrue(jimple("hjin.Skip").contains("r1 := @parameter1: int[]"));
  }

  @Test
  public void catchAllTrapsRethrowWstException() throws Exception {
    String example = jimple("hjin.Example");
    assertTrue(Pattern.compile("(label\\d+):\\s+(\\S+) := @caughtexception;\\s+throw \\2;\\s+catch hj.runtime"
        + ".ws.WstException from (\\S+ to \\S+) with \\1;\\s+catch java.lang.Exception from \\3 ").matcher(example)
        .find());
    // Exactly one WstException trap, for main's catch of Exception.
    assertEquals(2, example.split("WstException from").length);
  }

  @Test
  public void unknownPolicyFails() {
    System.setProperty("hj.runtime", "lifo");
    assertEquals("Unrecognized work-stealing code generation policy",
        assertThrows(RuntimeException.class, HjWSTranslator.v()::transform).getMessage());
  }
}
