/*
 * Immutable holder for one invocation's input, output, target and caught error. The logger factory
 * receives it when creating DAO and web-service log processors.
 */
package com.solrifen.emap.biz.logger;

/**
 * 记录执行参数信息的实体类.
 */
public class InvokeInfo {

  /**
   * 输入参数
   */
  private final Object input;
  /**
   * 输出参数
   */
  private final Object output;

  /**
   * Object the invocation ran against, stored as given.
   */
  private final Object target;
  /**
   * 捕获的异常
   */
  private final Throwable error;

  public InvokeInfo(Object input, Object output, Object target, Throwable error) {
    this.input = input;
    this.output = output;
    this.target = target;
    this.error = error;
  }

  public Object getInput() {
    return this.input;
  }

  public Object getOutput() {
    return this.output;
  }

  public Object getTarget() {
    return this.target;
  }

  public Throwable getError() {
    return this.error;
  }

}
