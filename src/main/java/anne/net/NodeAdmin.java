/*
 * The state the node-authentication routes share. NetworkParametersAnneBase makes one and hands
 * the same instance to ANNODEAuthHandshake and ANNODEAuthFinish, so what the handshake leaves is
 * what the finish step sees. Neither route reads or writes a field of it.
 */
package anne.net;

public class NodeAdmin {
}
