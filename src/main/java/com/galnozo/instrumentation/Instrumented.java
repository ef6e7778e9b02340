/*
 * Contract for views that take a tag and PerfListener before reporting loads.
 */
package com.galnozo.instrumentation;

public interface Instrumented {
  public void initInstrumentation(final String tag,
                                  final PerfListener listener);
}
