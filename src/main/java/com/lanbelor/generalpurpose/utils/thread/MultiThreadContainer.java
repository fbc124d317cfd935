package com.lanbelor.generalpurpose.utils.thread;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

import com.lanbelor.translog.log.msg.STL;

/**
 * Starts added threads, at most the given number at a time (add blocks until a slot is free), and waits for them.
 * toString gives a summary with the result of each thread.
 */
public class MultiThreadContainer<RQ, RSP>
{
  private final String name;
  private final Semaphore slots;
  private final STL log;
  private final List<BaseMultiThread<RQ, RSP>> threads = new ArrayList<BaseMultiThread<RQ, RSP>>();
  private final long start = System.currentTimeMillis();
  private long millis = -1;

  public MultiThreadContainer(String name, int parallel, STL log)
  {
    this.name = name;
    this.slots = new Semaphore(Math.max(parallel, 1));
    this.log = log;
  }

  public void add(BaseMultiThread<RQ, RSP> thread)
  {
    slots.acquireUninterruptibly();
    thread.slot = slots;
    synchronized (threads)
    {
      threads.add(thread);
    }
    log.trace(name + " - start thread '" + thread.getName() + "'");
    thread.start();
  }

  /** Waits until every added thread has ended. */
  public void waitForAll() throws InterruptedException
  {
    for (BaseMultiThread<RQ, RSP> t : list())
    {
      t.join();
    }
    millis = System.currentTimeMillis() - start;
  }

  private List<BaseMultiThread<RQ, RSP>> list()
  {
    synchronized (threads)
    {
      return new ArrayList<BaseMultiThread<RQ, RSP>>(threads);
    }
  }

  @Override
  public String toString()
  {
    List<BaseMultiThread<RQ, RSP>> all = list();
    int failed = 0;
    StringBuilder sb = new StringBuilder();
    for (BaseMultiThread<RQ, RSP> t : all)
    {
      failed += t.error() != null ? 1 : 0;
      sb.append("\n  ").append(t);
    }
    return name + " - threads: " + all.size() + ", ok: " + (all.size() - failed) + ", failed: " + failed
        + (millis >= 0 ? ", time: " + millis + " ms" : ", still running") + sb;
  }
}
