/*
 * Rewrites methods so async regions become frames pushed onto a hj.runtime.ws.Worker, in stages.
 * createFCMethod adds a copy of a method that takes a Worker first and records the original in
 * contMethods. identityLocals shifts a body's parameters to make room for that worker.
 * extractAsync walks the region tree: it turns finish regions into worker startFinish/stopFinish
 * calls and moves each async region into a static exec method, recording the spawn call in
 * spawnIds. buildFrameClass must come after that: it builds a Frame subclass with one field per
 * local, replaces each recorded spawn with code that fills a frame and pushes it, and builds run,
 * which dispatches on the frame's id.
 */
package soot.HjToJimple.jimple;

import java.util.*;

import soot.*;
import soot.HjToJimple.util.RSTNode;
import soot.jimple.*;
import soot.toolkits.scalar.UnusedLocalEliminator;

public class HabRTClassBuilder {
  private static HabRTClassBuilder instance;

  /**
   * Originals that got a worker-taking copy; static, so all instances share it, the work-first
   * subclass included; hasContinuation reads it.
   */
  protected static final Set<SootMethod> contMethods = new HashSet<>();

  public final SootClass habHFWorker = Scene.v().getSootClass("hj.runtime.ws.Worker");
  protected final SootClass frameBase = Scene.v().getSootClass("hj.runtime.ws.Frame");
  protected final Jimple jimple = Jimple.v();
  /**
   * Maps each spawn call made by createExecMethod to its async id; buildFrameClass uses it to find
   * the spawns in a body.
   */
  protected final Map<Unit, Integer> spawnIds = new HashMap<>();
  /**
   * Counts the frame classes built, so each gets a distinct numeric suffix, even for overloads in
   * one class.
   */
  private int frameCounter;

  public static HabRTClassBuilder v() {
    if (instance == null) {
      instance = new HabRTClassBuilder();
    }
    return instance;
  }

  public void addContMethod(SootMethod method) {
    contMethods.add(method);
  }

  /**
   * The copy keeps the name, return type and modifiers, so it overloads the original with a Worker
   * first; its body starts empty. Example: fill(Task, int[]) gains fill(Worker, Task, int[]).
   */
  public SootMethod createFCMethod(SootMethod method, HabAttrBox habBox) {
    List<Type> types = new ArrayList<>(method.getParameterTypes());
    types.add(0, habHFWorker.getType());
    addContMethod(method);
    return addMethod(method.getDeclaringClass(), method.getName(), types, method.getReturnType(),
        method.getModifiers()).getMethod();
  }

  /**
   * With asyncOnly false, any child region counts; with no children, a unit calling a recorded
   * original counts. With asyncOnly true, only an async at any depth counts. Example: a node whose
   * only child is a finish with no async gives true for false and false for true.
   */
  public boolean hasContinuation(RSTNode node, boolean asyncOnly) {
    return node.children.stream().anyMatch(child -> !asyncOnly || child.kind.equals("async")
        || hasContinuation(child, true)) || !asyncOnly && node.units.stream().anyMatch(unit -> ((Stmt) unit)
            .containsInvokeExpr() && contMethods.contains(((Stmt) unit).getInvokeExpr().getMethod()));
  }

  // @parameterN becomes @parameter(N+1): the worker is @parameter0
  public void identityLocals(SootMethod method) {
    JimpleBody body = (JimpleBody) method.getActiveBody();
    // Only parameter identities are rewritten in place; this and caught-exception identities keep
    // their refs.
    for (Unit unit : body.getUnits()) {
      Value ref = unit instanceof IdentityStmt ? ((IdentityStmt) unit).getRightOp() : null;
      if (ref instanceof ParameterRef) {
        ((IdentityStmt) unit).setRightOp(jimple.newParameterRef(ref.getType(), ((ParameterRef) ref).getIndex() + 1));
      }
    }
    Local worker = jimple.newLocal("worker", habHFWorker.getType());
    body.getLocals().add(worker);
    // The worker identity goes just before the first non-identity statement, so identities stay at
    // the head; without a redirect, jumps to that statement still reach it.
    body.getUnits().insertBeforeNoRedirect(jimple.newIdentityStmt(worker, jimple.newParameterRef(worker.getType(), 0)),
        body.getFirstNonIdentityStmt());
  }

  /**
   * Needs parameter 0 of current to be the worker. Ids are handed out depth-first by pre-increment
   * and the last one is returned: from 0, the first async gets 1, an async nested in it 2, and its
   * next sibling 3.
   */
  public int extractAsync(SootMethod method, SootMethod current, RSTNode node,
      Map<SootMethod, HabAttrBox> contMethodMap, int id) {
    Body body = current.getActiveBody();
    Local worker = body.getParameterLocal(0);
    // Only this node's own units; the children's units are rewritten by the recursion, once their
    // code sits in its exec method.
    node.units.forEach(unit -> callFastClone((Stmt) unit, worker, contMethodMap));
    for (RSTNode child : node.children) {
      SootMethod inner = current;
      if (child.kind.equals("finish")) {
        // swapWith puts the call where the marker was and moves jumps onto it; the finish body
        // stays in this method.
        body.getUnits().swapWith(child.begin, workerCall(worker, "startFinish"));
        body.getUnits().swapWith(child.end, workerCall(worker, "stopFinish"));
      } else {
        inner = createExecMethod(method, body, child, ++id, contMethodMap);
      }
      // For an async, the recursion runs on the exec method, so nested regions use its own worker
      // parameter.
      id = extractAsync(method, inner, child, contMethodMap, id);
    }
    UnusedLocalEliminator.v().transform(body);
    return id;
  }

  private void callFastClone(Stmt stmt, Local worker, Map<SootMethod, HabAttrBox> contMethodMap) {
    // Only calls to a method with an entry that is not an exec method are rewritten; spawn calls
    // to exec methods already pass the worker.
    HabAttrBox habBox = stmt.containsInvokeExpr() ? contMethodMap.get(stmt.getInvokeExpr().getMethod()) : null;
    if (habBox != null && !habBox.isExecMethod()) {
      InvokeExpr call = stmt.getInvokeExpr();
      List<Value> args = new ArrayList<>(call.getArgs());
      args.add(0, worker);
      SootMethodRef ref = habBox.getFastClone().makeRef();
      Local base = call instanceof InstanceInvokeExpr ? (Local) ((InstanceInvokeExpr) call).getBase() : null;
      // Keeps the invoke kind and base, switches the target to the fast clone and prepends the
      // worker; e.g. fill(r1, r2) becomes fill(worker, r1, r2).
      stmt.getInvokeExprBox().setValue(call instanceof StaticInvokeExpr ? jimple.newStaticInvokeExpr(ref, args)
          : call instanceof InterfaceInvokeExpr ? jimple.newInterfaceInvokeExpr(base, ref, args)
              : call instanceof SpecialInvokeExpr ? jimple.newSpecialInvokeExpr(base, ref, args)
                  : jimple.newVirtualInvokeExpr(base, ref, args));
    }
  }

  private SootMethod createExecMethod(SootMethod method, Body body, RSTNode async, int id,
      Map<SootMethod, HabAttrBox> contMethodMap) {
    UnitPatchingChain units = body.getUnits();
    List<Unit> moved = new ArrayList<>();
    // Collects the units strictly between the markers; end must follow begin in the chain.
    for (Unit unit = units.getSuccOf(async.begin); unit != async.end; unit = units.getSuccOf(unit)) {
      moved.add(unit);
    }
    Set<Value> setOutside = new HashSet<>();
    units.stream().filter(unit -> !moved.contains(unit)).forEach(unit -> unit.getDefBoxes().forEach(box -> setOutside
        .add(box.getValue())));
    // Parameters: the worker and the locals used here but set outside
    List<Value> args = new ArrayList<>(Collections.singletonList(body.getParameterLocal(0)));
    moved.forEach(unit -> unit.getUseBoxes().stream().map(ValueBox::getValue).filter(setOutside::contains).distinct()
        .filter(local -> !args.contains(local)).forEach(args::add));
    List<Type> types = new ArrayList<>();
    List<Unit> execUnits = new ArrayList<>();
    for (Value arg : args) {
      // The parameter index is the number of types added so far, so the worker is @parameter0 and
      // the k-th captured value is @parameterk.
      execUnits.add(jimple.newIdentityStmt(arg, jimple.newParameterRef(arg.getType(), types.size())));
      types.add(arg.getType());
    }
    // Named as the original plus the id, e.g. main$2; public static void, with the types of args.
    Body execBody = addMethod(method.getDeclaringClass(), method.getName() + "$" + id, types, VoidType.v(),
        Modifier.PUBLIC | Modifier.STATIC);
    SootMethod execMethod = execBody.getMethod();
    // Tagged with its async node and marked as an exec method, so callFastClone leaves calls to it
    // alone.
    execMethod.addTag(async);
    contMethodMap.put(execMethod, new HabAttrBox());
    contMethodMap.get(execMethod).setExecMethod(true);
    Unit ret = jimple.newReturnVoidStmt();
    // Jumps that targeted the end marker now reach the exec method's return.
    async.end.redirectJumpsToThisTo(ret);
    // Removed through the non-patching chain, so removal moves no jumps.
    moved.forEach(units.getNonPatchingChain()::remove);
    execUnits.addAll(moved);
    execUnits.add(ret);
    Map<Value, Local> copies = new LinkedHashMap<>();
    // Every local in the exec units is swapped for a single clone per original, so the two bodies
    // share no Local objects; the identity statements bind those clones to the parameters.
    execUnits.forEach(unit -> unit.getUseAndDefBoxes().stream().filter(box -> box.getValue() instanceof Local)
        .forEach(box -> box.setValue(copies.computeIfAbsent(box.getValue(), local -> (Local) local.clone()))));
    execBody.getLocals().addAll(copies.values());
    execBody.getUnits().addAll(execUnits);
    body.getTraps().stream().filter(trap -> moved.contains(trap.getBeginUnit())).forEach(execBody.getTraps()::add);
    body.getTraps().removeAll(execBody.getTraps());
    // The spawn passes the original locals in the same order as the exec parameters.
    Unit spawn = jimple.newInvokeStmt(jimple.newStaticInvokeExpr(execMethod.makeRef(), args));
    spawnIds.put(spawn, id);
    // The spawn takes the begin marker's place and inherits jumps to it; the end marker is
    // dropped.
    units.swapWith(async.begin, spawn);
    units.remove(async.end);
    return execMethod;
  }

  /**
   * Needs parameter 0 of the method to be the worker and its spawns recorded in spawnIds. Fills
   * both maps, rewrites each spawn site through spawn(), builds run, and, unless the method is an
   * exec method, gives the fast clone a copy of the rewritten body.
   */
  public SootClass buildFrameClass(SootMethod method, Map<SootMethod, HabAttrBox> contMethodMap, HabAttrBox habBox,
      Map<Local, SootField> local2FieldMap, Map<SootField, Local> field2LocalMap) {
    // Example: main in hjin.Example with the counter at 0 yields hjin.Example$mainFrame1.
    SootClass frameClass = new SootClass(method.getDeclaringClass().getName() + "$" + method.getName() + "Frame"
        + (++frameCounter), Modifier.PUBLIC);
    frameClass.setSuperclass(frameBase);
    Scene.v().addClass(frameClass);
    frameClass.setApplicationClass();
    frameClass.addField(new SootField("id", IntType.v(), Modifier.PUBLIC));
    JimpleBody initBody = addMethod(frameClass, "<init>", new ArrayList<>(), VoidType.v(), Modifier.PUBLIC);
    initBody.insertIdentityStmts();
    initBody.getUnits().add(jimple.newInvokeStmt(jimple.newSpecialInvokeExpr(initBody.getThisLocal(),
        Scene.v().makeConstructorRef(frameBase, new ArrayList<>()))));
    initBody.getUnits().add(jimple.newReturnVoidStmt());
    Body body = method.getActiveBody();
    Local worker = body.getParameterLocal(0);
    // One public field per local except the worker, named after the local.
    for (Local local : body.getLocals()) {
      if (local != worker) {
        SootField field = new SootField(local.getName(), local.getType(), Modifier.PUBLIC);
        frameClass.addField(field);
        local2FieldMap.put(local, field);
        field2LocalMap.put(field, local);
      }
    }
    TreeMap<Integer, Stmt> spawns = new TreeMap<>();
    // The TreeMap orders the spawn sites by id; a single frame local serves all of them.
    body.getUnits().stream().filter(spawnIds::containsKey).forEach(unit -> spawns.put(spawnIds.get(unit), (Stmt) unit));
    Local frame = newLocal(body, frameClass.getType());
    spawns.forEach((id, site) -> spawn(body, site, frame, id, local2FieldMap));
    buildRun(body, addMethod(frameClass, "run", Collections.singletonList(habHFWorker.getType()), VoidType.v(),
        Modifier.PUBLIC), local2FieldMap, spawns);
    if (!habBox.isExecMethod()) {
      habBox.getFastClone().setActiveBody((Body) body.clone());
    }
    return frameClass;
  }

  protected void spawn(Body body, Stmt site, Local frame, int id, Map<Local, SootField> local2FieldMap) {
    // Argument 0 is the worker; the others are stored into their mapped fields before the call is
    // removed.
    List<Value> args = site.getInvokeExpr().getArgs();
    body.getUnits().insertBefore(pushFrame(body, frame, id, args.subList(1, args.size()), local2FieldMap), site);
    body.getUnits().remove(site);
  }

  protected void buildRun(Body body, JimpleBody runBody, Map<Local, SootField> local2FieldMap,
      TreeMap<Integer, Stmt> spawns) {
    runBody.insertIdentityStmts();
    // The list starts with a bare return, which serves as the switch default for any unknown id.
    List<Unit> cases = new ArrayList<>(Collections.singletonList(jimple.newReturnVoidStmt()));
    TreeMap<Integer, Unit> targets = new TreeMap<>();
    spawns.forEach((id, site) -> {
      List<Value> args = new ArrayList<>(site.getInvokeExpr().getArgs());
      args.set(0, runBody.getParameterLocal(0));
      int start = cases.size();
      // Each saved argument is reloaded from this frame's field into a fresh local, and the call
      // uses run's own worker.
      for (int i = 1; i < args.size(); i++) {
        Local local = newLocal(runBody, args.get(i).getType());
        Value field = fieldRef(runBody.getThisLocal(), local2FieldMap.get(args.set(i, local)));
        cases.add(jimple.newAssignStmt(local, field));
      }
      cases.add(jimple.newInvokeStmt(jimple.newStaticInvokeExpr(site.getInvokeExpr().getMethodRef(), args)));
      cases.add(jimple.newReturnVoidStmt());
      // The target is the first load, or the call itself when nothing was saved.
      targets.put(id, cases.get(start));
    });
    runBody.getUnits().addAll(switchOnId(runBody, runBody.getThisLocal(), targets, cases.get(0)));
    runBody.getUnits().addAll(cases);
  }

  /**
   * Loads the frame's id into a fresh local and dispatches on it; the keys come from a TreeMap, so
   * they are ascending, as a lookupswitch needs.
   */
  protected List<Unit> switchOnId(Body body, Local self, TreeMap<Integer, Unit> targets, Unit otherwise) {
    Local key = newLocal(body, IntType.v());
    List<IntConstant> keys = targets.keySet().stream().map(IntConstant::v).toList();
    return Arrays.asList(jimple.newAssignStmt(key, fieldRef(self, null)),
        jimple.newLookupSwitchStmt(key, keys, new ArrayList<>(targets.values()), otherwise));
  }

  /**
   * Creates and constructs a frame, stores the id and each saved value into its mapped field, then
   * calls worker.push(frame).
   */
  protected List<Unit> pushFrame(Body body, Local frame, int id, Collection<? extends Value> saved,
      Map<Local, SootField> local2FieldMap) {
    RefType type = (RefType) frame.getType();
    List<Unit> code = new ArrayList<>();
    code.add(jimple.newAssignStmt(frame, jimple.newNewExpr(type)));
    code.add(jimple.newInvokeStmt(jimple.newSpecialInvokeExpr(frame,
        Scene.v().makeConstructorRef(type.getSootClass(), new ArrayList<>()))));
    code.add(jimple.newAssignStmt(fieldRef(frame, null), IntConstant.v(id)));
    saved.forEach(local -> code.add(jimple.newAssignStmt(fieldRef(frame, local2FieldMap.get(local)), local)));
    code.add(workerCall(body.getParameterLocal(0), "push", frame));
    return code;
  }

  // null: the frame's id
  protected Value fieldRef(Local frame, SootField field) {
    SootClass frameClass = ((RefType) frame.getType()).getSootClass();
    return jimple.newInstanceFieldRef(frame, (field == null ? frameClass.getFieldByName("id") : field).makeRef());
  }

  /**
   * Declares one Frame parameter for each argument: startFinish() has none, and push(frame) and
   * pop(frame) have one.
   */
  protected Unit workerCall(Local worker, String name, Value... args) {
    SootMethodRef ref = Scene.v().makeMethodRef(habHFWorker, name,
        Collections.<Type>nCopies(args.length, frameBase.getType()), VoidType.v(), false);
    return jimple.newInvokeStmt(jimple.newVirtualInvokeExpr(worker, ref, args));
  }

  protected Local newLocal(Body body, Type type) {
    // Named from the local count, e.g. $hj5 in a body with five locals; after the add, the next
    // call gives $hj6.
    Local local = jimple.newLocal("$hj" + body.getLocalCount(), type);
    body.getLocals().add(local);
    return local;
  }

  private JimpleBody addMethod(SootClass declaringClass, String name, List<Type> types, Type returnType,
      int modifiers) {
    SootMethod method = new SootMethod(name, types, returnType, modifiers);
    declaringClass.addMethod(method);
    method.setActiveBody(jimple.newBody(method));
    return (JimpleBody) method.getActiveBody();
  }
}
