/*
 * Reruns the translation with the wf policy, which points HelpFirstTest.out at target/hjout-wf. It
 * checks that main pushes a frame saving r0, calls the exec method directly and then pops, and
 * that the frame's run jumps by id to a label just after a pop.
 */
package soot.HjToJimple;

import static org.junit.Assert.*;

import java.util.regex.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class WorkFirstTest {
  @BeforeClass
  public static void translate() {
    HelpFirstTest.translate("wf");
  }

  @Test
  public void asyncRunsAtOnceAndThiefResumesAfterPop() throws Exception {
    String example = HelpFirstTest.jimple("hjin.Example");
    String pop = "void pop\\(hj.runtime.ws.Frame\\)>\\(\\$hj\\d+\\);";
    Matcher spawn = Pattern.compile("new (\\S+mainFrame\\d+);[^}]*id> = \\d+;[^;]*= r0;[^;]*push.*;\\s+"
        + "staticinvoke <hjin.Example: void main\\$\\d+\\(.*;\\s+virtualinvoke worker.<hj.runtime.ws.Worker: " + pop)
        .matcher(example);
    assertTrue(spawn.find());
    String run = HelpFirstTest.jimple(spawn.group(1));
    Matcher resume = Pattern.compile("case \\d+: goto (label\\d+);").matcher(run);
    assertTrue(resume.find() && Pattern.compile(pop + "\\s+" + resume.group(1) + ":").matcher(run).find());
  }
}
