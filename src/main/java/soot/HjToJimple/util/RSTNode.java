package soot.HjToJimple.util;

import java.util.ArrayList;
import java.util.List;

import soot.Unit;
import soot.tagkit.Tag;

/** A region: its markers, own units and nested regions. The root hangs on its method. */
public class RSTNode implements Tag {
  public static final String NAME = "RSTNode";

  // "method", "finish" or "async"
  public final String kind;
  public final Unit begin;
  public Unit end;
  public final List<Unit> units = new ArrayList<>();
  public final List<RSTNode> children = new ArrayList<>();

  public RSTNode(String kind, Unit begin) {
    this.kind = kind;
    this.begin = begin;
  }

  public String getName() {
    return NAME;
  }

  public byte[] getValue() {
    return new byte[0];
  }
}
