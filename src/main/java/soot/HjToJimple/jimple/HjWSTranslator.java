/*
 * Translates HJ application methods into work-stealing form as a Soot scene transformer. Redundant
 * asyncs are removed first, and a runtime builder is chosen for the work-first or help-first
 * policy. Application methods are then collected, their try/catch code is rewritten and their RST
 * trees are rebuilt. Methods that hold continuations, call such methods, or are abstract methods
 * those implement are gathered into a map from method to HabAttrBox, repeating until the map stops
 * growing. Asyncs are then extracted, a frame class is built for each concrete continuation
 * method, non-exec methods are removed, and worker-taking copies are added for other methods that
 * match such signatures.
 */
package soot.HjToJimple.jimple;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import soot.Body;
import soot.HjToJimple.Util;
import soot.HjToJimple.util.RSTNode;
import soot.Local;
import soot.Scene;
import soot.SceneTransformer;
import soot.Singletons;
import soot.SootClass;
import soot.SootField;
import soot.SootMethod;
import soot.jimple.toolkits.callgraph.CallGraph;
import soot.jimple.toolkits.callgraph.Edge;
import soot.workstealing.WstExceptionInjector;

public class HjWSTranslator extends SceneTransformer {

  /**
   * The Global argument is ignored; v() passes null.
   */
  public HjWSTranslator(Singletons.Global g) {
  }

  private static HjWSTranslator instance;

  /**
   * Creates one shared instance on the first call and returns it on every later call.
   */
  public static HjWSTranslator v() {
    if (instance == null) {
      instance = new HjWSTranslator(null);
    }
    return instance;
  }

  /**
   * Chooses the class builder before hjWSTransform, which depends on habRTClassBuilder being set;
   * any policy other than work-first or help-first aborts with a RuntimeException.
   */
  protected void internalTransform(String phaseName, Map opts) {
    HjRedundantAsyncElim.v().raeTransform();
    if (TargetedHjRuntime.isRuntimeWorkStealingWorkFirst()) {
      habRTClassBuilder = HabRTWFClassBuilder.v();
    } else if (TargetedHjRuntime.isRuntimeWorkStealingHelpFirst()) {
      habRTClassBuilder = HabRTClassBuilder.v();
    } else {
      throw new RuntimeException("Unrecognized work-stealing code generation policy");
    }
    hjWSTransform(phaseName, opts);
  }
  
  protected ArrayList<SootClass> extraClasses = new ArrayList<SootClass>();

  /**
   * Assigned only by internalTransform and null until then, so the helper methods below must not
   * run before it.
   */
  protected HabRTClassBuilder habRTClassBuilder;


  protected void hjWSTransform(String phaseName, Map opts) {
    HashSet<SootMethod> appMethodSet = new HashSet<SootMethod>();
    HashMap<SootMethod, HabAttrBox> contMethodMap = new HashMap<SootMethod, HabAttrBox>();
    HashSet<SootMethod> methodContSet = new HashSet<SootMethod>();

    collectAppMethods(appMethodSet);

    // Try/catch rewriting comes before rebuildRST so the trees are built from the rewritten
    // bodies; collectContMethods reads those trees through Util.getRSTNode.
    rewriteTryCatch(appMethodSet);

    rebuildRST(appMethodSet);

    // Collect continuation methods, including the abstract ones they implement
    int size = 0;
    // Fixed point: collectAbstractConts may add abstract interface or superclass methods to the
    // map, and the next collectContMethods pass can then mark more callers. The loop stops once a
    // pass leaves the key count unchanged.
    do {
      size = contMethodMap.keySet().size();

      collectContMethods(appMethodSet, contMethodMap, methodContSet);

      collectAbstractConts(contMethodMap);
    } while (size != contMethodMap.keySet().size());

    // grouping continuations based on asyncs
    extractAsyncs(contMethodMap);

    HashMap<Local, SootField> local2FieldMap = new HashMap<Local, SootField>();
    HashMap<SootField, Local> field2LocalMap = new HashMap<SootField, Local>();

    Iterator<SootMethod> methodIter = contMethodMap.keySet().iterator();
    while (methodIter.hasNext()) {
      SootMethod method = methodIter.next();
      // Abstract methods added by collectAbstractConts have no body, so they get no frame class.
      if (!method.isConcrete()) {
        continue;
      }
      HabAttrBox habBox = contMethodMap.get(method);
      if (habBox.isExecMethod()) {
        HjRSTTranslator.v().rebuildRST(method.retrieveActiveBody(), null, null);
      }

      // The two maps are reused as scratch space and cleared for each method, so buildFrameClass
      // sees only that method's local/field pairs.
      local2FieldMap.clear();
      field2LocalMap.clear();
      SootClass frameClass =
          habRTClassBuilder.buildFrameClass(method, contMethodMap, habBox, local2FieldMap, field2LocalMap);
      habBox.setFrameClass(frameClass);
      // The runtime target field is added to the class that declares main.
      if (Util.isMainMethod(method)) {
        HjRuntimeTranslator.createHjRuntimeTargetField(method.getDeclaringClass());
      }
    }

    // Non-exec methods are dropped from their classes but stay as keys in the map, so
    // refineNoContMethods still skips them.
    cleanMethods(contMethodMap);

    refineNoContMethods(appMethodSet, contMethodMap);
  }

  private void rewriteTryCatch(HashSet<SootMethod> appMethodSet) {
    WstExceptionInjector exceptionInjector = null;
    // The injector is created only when the first method needing injection is found, then reused;
    // getActiveBody works here because collectAppMethods admits only methods that already have an
    // active body.
    for (SootMethod sootMethod : appMethodSet) {
      Body methodBody = sootMethod.getActiveBody();
      if (WstExceptionInjector.needExceptionInjection(methodBody)) {
        if (exceptionInjector == null) {
          exceptionInjector = new WstExceptionInjector();
        }
        exceptionInjector.injectWstException(methodBody);
      }
    }
  }

  /**
   * Group continuations based on asyncs
   */
  protected void extractAsyncs(HashMap<SootMethod, HabAttrBox> contMethodMap) {
    // Keys are copied into a list first, so the loop runs over a fixed snapshot even if
    // extractAsync, which is handed the map, changes it.
    Iterator<SootMethod> methodIter = contMethodMap.keySet().iterator();
    ArrayList<SootMethod> methodList = new ArrayList<SootMethod>();
    while (methodIter.hasNext()) {
      methodList.add(methodIter.next());
    }
    methodIter = methodList.iterator();
    int methodCounter = 0;
    while (methodIter.hasNext()) {
      SootMethod method = methodIter.next();
      if (!method.isConcrete()) {
        continue;
      }
      habRTClassBuilder.identityLocals(method);
      // Each concrete method gets its own counter value in steps of ten: the first receives 10,
      // the second 20, and so on; skipped abstract methods do not advance it.
      habRTClassBuilder.extractAsync(method, method, Util.getRSTNode(method), contMethodMap, methodCounter += 10);
    }
  }

  /**
   * Remove methods that are not exec methods
   */
  protected void cleanMethods(HashMap<SootMethod, HabAttrBox> contMethodMap) {
    Iterator<SootMethod> methodIter = contMethodMap.keySet().iterator();
    while (methodIter.hasNext()) {
      SootMethod method = methodIter.next();
      HabAttrBox habBox = contMethodMap.get(method);
      if (!habBox.isExecMethod()) {
        method.releaseActiveBody();
        method.getDeclaringClass().removeMethod(method);
      }
    }
  }

  protected void rebuildRST(HashSet<SootMethod> appMethodSet) {
    Iterator<SootMethod> methodIter = appMethodSet.iterator();
    while (methodIter.hasNext()) {

      HjRSTTranslator.v().rebuildRST(methodIter.next().retrieveActiveBody(), null, null);
    }
  }

  protected void collectAppMethods(HashSet<SootMethod> appMethodSet) {
    Iterator<SootClass> classIter = Scene.v().getApplicationClasses().iterator();
    while (classIter.hasNext()) {
      SootClass appClass = classIter.next();
      Iterator<SootMethod> methodIter = appClass.getMethods().listIterator();
      while (methodIter.hasNext()) {
        SootMethod method = methodIter.next();
        // Skips constructors.
        if (method.getName().startsWith("<init>")) {
          continue;
        }
        if (!method.hasActiveBody()) {
          continue;
        }
        // Keeps a method unless its direct superclass declares the same subsignature concretely.
        // Example: if B extends A and A has a concrete void run(), B.run is left out; if A.run is
        // abstract or absent, B.run is kept.
        if (!isConcreteMethod(method, appClass.getSuperclass())) {
          appMethodSet.add(method);
        }
      }
    }
  }

  protected void collectAbstractConts(HashMap<SootMethod, HabAttrBox> contMethodMap) {
    // New entries go into a separate map and are merged at the end, because adding to
    // contMethodMap while iterating its key set would break the HashMap iterator.
    HashMap<SootMethod, HabAttrBox> tmpContMap = new HashMap<SootMethod, HabAttrBox>();
    Iterator<SootMethod> methodIter = contMethodMap.keySet().iterator();
    while (methodIter.hasNext()) {
      SootMethod method = methodIter.next();
      // check for interfaces
      Iterator<SootClass> interfaceIter = method.getDeclaringClass().getInterfaces().iterator();
      while (interfaceIter.hasNext()) {
        checkInterfaces(interfaceIter.next(), method, tmpContMap);
      }

      // check for superclasses
      checkInterfaces(method.getDeclaringClass().getSuperclass(), method, tmpContMap);
    }

    contMethodMap.putAll(tmpContMap);
  }

  protected void checkInterfaces(SootClass interfaceClass, SootMethod method, HashMap<SootMethod, HabAttrBox> tmpContMap) {
    if (interfaceClass.declaresMethodByName(method.getName()) && (interfaceClass.isInterface() || interfaceClass.isAbstract())) {
      // Any exception from the lookup or the add is swallowed, so that class is simply skipped for
      // this method.
      try {
        // Adds a sibling of the abstract method whose parameters are the worker type followed by
        // the original ones, keeping the return type and the abstract method's modifiers. For
        // run(int) this adds run(worker, int), recorded as the fast clone under the abstract
        // method's key.
        SootMethod abstractMethod = interfaceClass.getMethod(method.getName(), method.getParameterTypes());
        int modifiers = abstractMethod.getModifiers();
        ArrayList typeList = new ArrayList();
        typeList.add(HabRTClassBuilder.v().habHFWorker.getType());
        typeList.addAll(method.getParameterTypes());
        SootMethod newMethod = new SootMethod(method.getName(), typeList, method.getReturnType(), modifiers);
        newMethod.setDeclaringClass(interfaceClass);
        interfaceClass.addMethod(newMethod);
        HabAttrBox habBox = new HabAttrBox();
        habBox.setFastClone(newMethod);
        tmpContMap.put(abstractMethod, habBox);
        HabRTClassBuilder.v().addContMethod(abstractMethod);
      } catch (Exception exc) {
      }
    }
  }

  /**
   * Refine methods that do not have continuations
   */
  protected void refineNoContMethods(HashSet<SootMethod> appMethodSet, HashMap<SootMethod, HabAttrBox> contMethodMap) {
    Iterator<SootMethod> methodIter = appMethodSet.iterator();
    while (methodIter.hasNext()) {
      SootMethod method = methodIter.next();
      if (contMethodMap.containsKey(method)) {
        continue;
      }
      SootClass declClass = method.getDeclaringClass();
      // Only classes with at least one interface or an abstract superclass can inherit a
      // worker-taking signature, so others are skipped.
      if (declClass.getInterfaces().size() == 0 && !declClass.getSuperclass().isAbstract()) {
        continue;
      }
      ArrayList typeList = new ArrayList();
      typeList.add(HabRTClassBuilder.v().habHFWorker.getType());
      typeList.addAll(method.getParameterTypes());
      boolean reset = false;
      // check for interfaces
      Iterator<SootClass> interfaceIter = declClass.getInterfaces().iterator();
      while (interfaceIter.hasNext()) {
        SootClass interfaceClass = interfaceIter.next();
        // Looks for a method with the same name and return type whose parameters are the worker
        // type followed by the original ones, such as one added by checkInterfaces. The first
        // matching interface wins, and the superclass is then not checked.
        if (interfaceClass.declaresMethod(method.getName(), typeList, method.getReturnType())) {
          createFakeMethod(declClass, typeList, method);
          reset = true;
          break;
        }
      }

      // check for superclasses
      if (!reset) {
        typeList = new ArrayList();
        typeList.add(HabRTClassBuilder.v().habHFWorker.getType());
        typeList.addAll(method.getParameterTypes());
        SootClass superClass = declClass.getSuperclass();
        if (superClass.declaresMethod(method.getName(), typeList, method.getReturnType())) {
          createFakeMethod(declClass, typeList, method);
        }
      }
    }
  }

  protected void createFakeMethod(SootClass declClass, ArrayList typeList, SootMethod method) {
    // The copy keeps the original name, return type and modifiers but takes the worker-prefixed
    // parameters and a clone of the original body. This gives the class the worker-taking
    // signature that its interface or superclass declares.
    SootMethod fakeMethod = new SootMethod(method.getName(), typeList, method.getReturnType(), method.getModifiers());
    fakeMethod.setDeclaringClass(declClass);
    declClass.addMethod(fakeMethod);
    fakeMethod.setActiveBody((Body) method.getActiveBody().clone());
    habRTClassBuilder.identityLocals(fakeMethod);
  }

  /**
   * Collect all the methods that may contain continuations
   */
  protected void collectContMethods(HashSet<SootMethod> appMethodSet, HashMap<SootMethod, HabAttrBox> contMethodMap,
      HashSet<SootMethod> methodContSet) {
    Iterator<SootMethod> methodIter = appMethodSet.iterator();
    while (methodIter.hasNext()) {
      SootMethod method = methodIter.next();
      if (contMethodMap.containsKey(method)) {
        continue;
      }

      // A method starts the set if its RST holds a continuation or if it is main by subsignature;
      // only these starting methods go into methodContSet.
      if (appMethodSet.contains(method) && checkFinishAsync(Util.getRSTNode(method))) {
        HabAttrBox habBox = new HabAttrBox();
        SootMethod fcMethod = habRTClassBuilder.createFCMethod(method, habBox);
        habBox.setFastClone(fcMethod);
        contMethodMap.put(method, habBox);
        methodContSet.add(method);
      } else if (method.getSubSignature().equals("void main(java.lang.String[])")) {
        HabAttrBox habBox = new HabAttrBox();
        SootMethod fcMethod = habRTClassBuilder.createFCMethod(method, habBox);
        habBox.setFastClone(fcMethod);
        contMethodMap.put(method, habBox);
        methodContSet.add(method);
      }
    }

    // Propagates backwards along the call graph: an app method with an outgoing edge to any mapped
    // method joins the map, repeating until a full pass adds nothing. Example: with c calling a
    // and a calling a continuation method b, a pass that visits c before a marks only a, and the
    // next pass marks c.
    CallGraph cg = Scene.v().getCallGraph();
    boolean change = true;
    while (change) {
      change = false;
      methodIter = appMethodSet.iterator();
      while (methodIter.hasNext()) {
        SootMethod method = methodIter.next();
        if (contMethodMap.containsKey(method)) {
          continue;
        }
        Iterator<Edge> edgeIter = cg.edgesOutOf(method);
        while (edgeIter.hasNext()) {
          Edge edge = edgeIter.next();
          if (contMethodMap.containsKey(edge.tgt())) {
            HabAttrBox habBox = new HabAttrBox();
            SootMethod fcMethod = habRTClassBuilder.createFCMethod(method, habBox);
            habBox.setFastClone(fcMethod);
            contMethodMap.put(method, habBox);
            change = true;
            break;
          }
        }
      }
    }
  }

  protected boolean checkFinishAsync(RSTNode rstNode) {
    return habRTClassBuilder.hasContinuation(rstNode, false);
  }

  /**
   * True only when checkClass itself declares the subsignature and that method is concrete;
   * ancestors further up are not examined.
   */
  protected boolean isConcreteMethod(SootMethod method, SootClass checkClass) {
    if (checkClass.declaresMethod(method.getSubSignature())) {
      return checkClass.getMethod(method.getSubSignature()).isConcrete();
    } else {
      return false;
    }
  }
}
