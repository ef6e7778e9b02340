/*
 * Counts image requests and sums their wait times to derive averages and in-flight counts. Each
 * request should be reported once at start and once on success, failure or cancellation.
 */
package com.galnozo.instrumentation;

public class PerfListener {
  private long mSumOfWaitTime;

  private long mStartedRequests;
  private long mSuccessfulRequests;
  private long mCancelledRequests;
  private long mFailedRequests;

  public PerfListener() {
    mSumOfWaitTime = 0;

    mStartedRequests = 0;
    mSuccessfulRequests = 0;
    mCancelledRequests = 0;
    mFailedRequests = 0;
  }

  public void reportSuccess(long waitTime) {
    mSumOfWaitTime += waitTime;
    ++mSuccessfulRequests;
  }

  public void reportFailure(long waitTime) {
    mSumOfWaitTime += waitTime;
    ++mFailedRequests;
  }

  public void reportCancellation(long waitTime) {
    mSumOfWaitTime += waitTime;
    ++mCancelledRequests;
  }

  public void reportStart() {
    ++mStartedRequests;
  }

  public long getAverageWaitTime() {
    long totalRequests = getCompletedRequests();
    // Uses integer division over all completed requests, so a sum of 1000 over 3 gives 333.
    // Returns 0 before any completion instead of dividing by zero.
    return totalRequests > 0 ? mSumOfWaitTime / totalRequests : 0;
  }

  public long getOutstandingRequests() {
    // Started minus finished; for example, 5 starts and 3 completions leave 2 in flight.
    return mStartedRequests - getCompletedRequests();
  }

  public long getCancelledRequests() {
    return mCancelledRequests;
  }

  public long getCompletedRequests() {
    return mSuccessfulRequests + mCancelledRequests + mFailedRequests;
  }
}
