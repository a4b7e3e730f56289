/*
 * Work-first variant of the frame builder. A spawn keeps its direct call to the exec method, with
 * a push of a frame before it and a pop after it; the frame holds the locals live after the call.
 * run is a copy of the whole method body that restores each mapped local from the frame, then
 * jumps by the frame's id to the statement after that spawn's pop.
 */
package soot.HjToJimple.jimple;

import java.util.*;

import soot.*;
import soot.jimple.*;
import soot.toolkits.graph.ExceptionalUnitGraph;
import soot.toolkits.scalar.SimpleLiveLocals;

public class HabRTWFClassBuilder extends HabRTClassBuilder {
  private static HabRTWFClassBuilder instance;

  public static HabRTWFClassBuilder v() {
    if (instance == null) {
      instance = new HabRTWFClassBuilder();
    }
    return instance;
  }

  @Override
  protected void spawn(Body body, Stmt site, Local frame, int id, Map<Local, SootField> local2FieldMap) {
    // Only locals live after the site are saved; retainAll drops the worker and any local without
    // a field.
    List<Local> live = new SimpleLiveLocals(new ExceptionalUnitGraph(body)).getLiveLocalsAfter(site);
    live.retainAll(local2FieldMap.keySet());
    body.getUnits().insertBefore(pushFrame(body, frame, id, live, local2FieldMap), site);
    body.getUnits().insertAfter(workerCall(body.getParameterLocal(0), "pop", frame), site);
  }

  // A thief resumes a copy of the body after the spawn's pop
  @Override
  protected void buildRun(Body body, JimpleBody runBody, Map<Local, SootField> local2FieldMap,
      TreeMap<Integer, Stmt> spawns) {
    // The returned map takes original units and locals to their copies.
    Map<Object, Object> copies = runBody.importBodyContentsFrom(body);
    UnitPatchingChain units = runBody.getUnits();
    // this and parameters come from the frame
    Object worker = copies.get(body.getParameterLocal(0));
    // Caught-exception identities stay so the handlers keep their binding; the worker identity
    // stays because run's own parameter 0 is a Worker.
    units.removeIf(unit -> unit instanceof IdentityStmt && ((IdentityStmt) unit).getLeftOp() != worker
        && !(((IdentityStmt) unit).getRightOp() instanceof CaughtExceptionRef));
    // run is void: returned values are dropped
    units.stream().filter(ReturnStmt.class::isInstance).toList().forEach(ret -> units.swapWith(ret,
        jimple.newReturnVoidStmt()));
    Unit first = runBody.getFirstNonIdentityStmt();
    Local self = newLocal(runBody, runBody.getMethod().getDeclaringClass().getType());
    units.addFirst(jimple.newIdentityStmt(self, jimple.newThisRef((RefType) self.getType())));
    List<Unit> restore = new ArrayList<>();
    local2FieldMap.forEach((local, field) -> restore.add(jimple.newAssignStmt((Local) copies.get(local),
        fieldRef(self, field))));
    TreeMap<Integer, Unit> targets = new TreeMap<>();
    // Two steps past the copied site: the first is its pop, the second is the resume point.
    spawns.forEach((id, site) -> targets.put(id, units.getSuccOf(units.getSuccOf((Unit) copies.get(site)))));
    restore.addAll(switchOnId(runBody, self, targets, first));
    // No redirect: the switch's default jumps to first
    units.insertBeforeNoRedirect(restore, first);
  }
}
