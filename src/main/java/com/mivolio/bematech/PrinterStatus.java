/*
 * Turns the two raw status bytes into the list of StatusCondition values whose bit is set. The
 * list is decoded once, in the constructor, and kept. hasErrors, has and toString all read that
 * stored list.
 */
package com.mivolio.bematech;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Snapshot of the condition flags in the two status bytes returned by the
 * fiscal printer.
 */
public final class PrinterStatus {

  private final int firstStatus;
  private final int secondStatus;
  private final List<StatusCondition> conditions;

  public PrinterStatus(int firstStatus, int secondStatus) {
    this.firstStatus = firstStatus;
    this.secondStatus = secondStatus;
    this.conditions = Collections.unmodifiableList(decode(firstStatus, secondStatus));
  }

  /**
   * Conditions are tested in enum declaration order, each against the byte its statusByte names. A
   * condition appears only when its mask shares a set bit with that byte, so a zero mask never
   * matches.
   */
  private static List<StatusCondition> decode(int firstStatus, int secondStatus) {
    var active = new ArrayList<StatusCondition>();
    for (var condition : StatusCondition.values()) {
      var value = condition.statusByte() == StatusCondition.StatusByte.FIRST
          ? firstStatus
          : secondStatus;
      if ((value & condition.mask()) != 0) {
        active.add(condition);
      }
    }
    return active;
  }

  public int firstStatus() {
    return firstStatus;
  }

  public int secondStatus() {
    return secondStatus;
  }

  public List<StatusCondition> conditions() {
    return conditions;
  }

  /**
   * True as soon as any active condition has ERROR severity; other severities are ignored.
   */
  public boolean hasErrors() {
    for (var condition : conditions) {
      if (condition.severity() == StatusCondition.Severity.ERROR) {
        return true;
      }
    }
    return false;
  }

  public boolean has(StatusCondition condition) {
    return conditions.contains(condition);
  }

  @Override
  public String toString() {
    var names = new ArrayList<String>();
    for (var condition : conditions) {
      names.add(condition.description());
    }
    return "ST1=" + firstStatus
        + " ST2=" + secondStatus
        + " " + names;
  }

}
