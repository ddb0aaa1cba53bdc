/*
 * Immutable holder for one parameter's settings: its name, its dimensions text, its type name, and
 * flags for collection, primitive and required. It only stores the constructor values and checks
 * none of them, so any of the string fields may be null.
 */
package com.solrifen.emap.biz.ws;

class Param {

  private final String name;
  private final String dimensions;
  private final boolean collection;
  private final boolean primitive;
  private final boolean required;
  private final String type;

  public Param(String name, String dimensions, boolean collection, boolean primitive,
      boolean required, String type) {
    this.name = name;
    this.dimensions = dimensions;
    this.collection = collection;
    this.primitive = primitive;
    this.required = required;
    this.type = type;
  }

  public String getName() {
    return name;
  }

  public String getDimensions() {
    return dimensions;
  }

  public boolean isCollection() {
    return collection;
  }

  public boolean isPrimitive() {
    return primitive;
  }

  public boolean isRequired() {
    return required;
  }

  public String getType() {
    return type;
  }

}
