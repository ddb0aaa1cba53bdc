/*
 * Lists six kinds of model action, each with two name suffixes, a save-mode flag and an index.
 */
package com.solrifen.emap.model2.action;

public enum ActionType {

  /**
   * Indexes run 0 to 5 in declaration order, matching ACTION_TYPE_COUNT; only SAVE sets saveMode,
   * and only ADD has no second suffix.
   */
  QUERY(".param.query", ".condition.query", false, 0),
  GET(".param.query", ".condition.query", false, 1),
  ADD(".value.add", null, false, 2),
  MODIFY(".key.modify", ".condition.modify", false, 3),
  DELETE(".key.delete", ".condition.delete", false, 4),
  SAVE(".key.modify", ".value.add", true, 5);

  public static final int ACTION_TYPE_COUNT = 6;

  final String suffix1, suffix2;
  final boolean saveMode;
  private final int index;

  private ActionType(String suffix1, String suffix2, boolean saveMode, int index) {
    this.suffix1 = suffix1;
    this.suffix2 = suffix2;
    this.saveMode = saveMode;
    this.index = index;
  }

  public int getIndex() {
    return index;
  }
}
