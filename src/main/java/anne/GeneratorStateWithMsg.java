/*
 * What the generator answers to a submitted nonce: the mining state it made, or a message saying
 * why it made none.
 */
package anne;

import brs.Generator;

public class GeneratorStateWithMsg {

  public final Generator.GeneratorState gs;
  public final String msg;

  public GeneratorStateWithMsg(Generator.GeneratorState gs, String msg) {
    this.gs = gs;
    this.msg = msg;
  }
}
