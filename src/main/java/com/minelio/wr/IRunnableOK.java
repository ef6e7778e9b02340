/*
 * Readiness check that several wrappers in this package consult before forwarding a call.
 */
package com.minelio.wr;

public interface IRunnableOK
{
    boolean isOk();
}
