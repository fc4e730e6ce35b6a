/*
 * Runs the node's background jobs. Parts register a job with scheduleThread before start; start
 * then runs each one repeatedly with its delay between runs. A job that throws is logged and runs
 * again at its next turn. A job registered after start is scheduled at once.
 */
package brs.util;

import brs.props.PropertyService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ThreadPool {

  private static final Logger logger = LoggerFactory.getLogger(ThreadPool.class);

  private static final class Job {
    final String name;
    final Runnable runnable;
    final long delayMillis;

    Job(String name, Runnable runnable, long delayMillis) {
      this.name = name;
      this.runnable = runnable;
      this.delayMillis = delayMillis;
    }
  }

  private final List<Job> backgroundJobs;
  private ScheduledThreadPoolExecutor scheduledThreadPool;
  private int timeMultiplier = 1;

  public ThreadPool(PropertyService propertyService) {
    this.backgroundJobs = new ArrayList<>();
  }

  public synchronized void scheduleThread(String name, Runnable runnable, int delay, TimeUnit timeUnit) {
    Job job = new Job(name, runnable, timeUnit.toMillis(delay));
    backgroundJobs.add(job);
    if (scheduledThreadPool != null) {
      schedule(job);
    }
  }

  /** Starts every registered job; timeMultiplier divides their delays (1 for normal speed). */
  public synchronized void start(int timeMultiplier) {
    if (scheduledThreadPool != null) {
      throw new IllegalStateException("thread pool already started");
    }
    this.timeMultiplier = Math.max(1, timeMultiplier);
    AtomicInteger count = new AtomicInteger();
    ThreadFactory factory = r -> {
      Thread t = new Thread(r, "anne-job-" + count.incrementAndGet());
      t.setDaemon(true);
      return t;
    };
    scheduledThreadPool = new ScheduledThreadPoolExecutor(Math.max(2, backgroundJobs.size()), factory);
    logger.info("starting {} background jobs", backgroundJobs.size());
    for (Job job : backgroundJobs) {
      schedule(job);
    }
  }

  private void schedule(Job job) {
    long delay = Math.max(1, job.delayMillis / timeMultiplier);
    scheduledThreadPool.scheduleWithFixedDelay(() -> {
      try {
        job.runnable.run();
      } catch (Exception e) {
        logger.error("background job {} failed", job.name, e);
      }
    }, 0, delay, TimeUnit.MILLISECONDS);
  }

  public synchronized int getBackgroundJobsSize() {
    return backgroundJobs.size();
  }

  public synchronized boolean isScheduledThreadPoolNull() {
    return scheduledThreadPool == null;
  }

  public synchronized void shutdown() {
    if (scheduledThreadPool == null) {
      return;
    }
    scheduledThreadPool.shutdownNow();
    try {
      if (!scheduledThreadPool.awaitTermination(10, TimeUnit.SECONDS)) {
        logger.warn("background jobs did not stop within 10 seconds");
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    scheduledThreadPool = null;
  }
}
