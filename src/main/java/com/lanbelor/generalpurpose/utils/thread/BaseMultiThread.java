package com.lanbelor.generalpurpose.utils.thread;

import java.util.concurrent.Semaphore;

import com.lanbelor.translog.log.msg.STL;

/**
 * A thread that runs {@link #exec} on its request; the response or the error is kept for its container.
 */
public abstract class BaseMultiThread<RQ, RSP> extends Thread
{
  private final RQ request;
  protected final STL log;
  private RSP response;
  private Throwable error;
  private long millis;
  Semaphore slot;

  /**
   * @param daemon whether the thread runs as a daemon thread
   */
  public BaseMultiThread(String name, RQ request, boolean daemon, STL log)
  {
    super(name);
    this.request = request;
    this.log = log;
    setDaemon(daemon);
  }

  public abstract RSP exec(RQ rq) throws Throwable;

  /** Called with the error exec threw; logs it. */
  protected void handleError(RQ rq, Throwable t)
  {
    log.error("thread '" + getName() + "' failed", t);
  }

  @Override
  public final void run()
  {
    long start = System.currentTimeMillis();
    try
    {
      response = exec(request);
    }
    catch (Throwable t)
    {
      error = t;
      handleError(request, t);
    }
    finally
    {
      millis = System.currentTimeMillis() - start;
      if (slot != null)
      {
        slot.release();
      }
    }
  }

  public Throwable error()
  {
    return error;
  }

  @Override
  public String toString()
  {
    return getName() + ": " + (error != null ? "ERROR " + error : response) + " (" + millis + " ms)";
  }
}
