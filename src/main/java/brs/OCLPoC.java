/*
 * Stand-in for the OpenCL verifier of mining deadlines. The node can hand the checking of block
 * deadlines to an OpenCL device; no such device (nor an OpenCL binding) exists on the machines
 * this build runs on, so this stand-in opens none: init refuses, the node verifies every deadline
 * on the CPU, and destroy only closes what init opened.
 */
package brs;

public final class OCLPoC {

  private static volatile boolean initialized = false;

  private OCLPoC() {}

  /** Opens the OpenCL device; the stand-in has none to open and refuses. */
  public static synchronized void init() {
    throw new UnsupportedOperationException("no OpenCL device: block deadlines are verified on the CPU");
  }

  public static boolean isInitialized() {
    return initialized;
  }

  public static synchronized void destroy() {
    initialized = false;
  }
}
