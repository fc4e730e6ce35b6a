/*
 * The state the node-authentication routes share. NetworkParametersAnneBase makes one and hands
 * the same instance to ANNODEAuthHandshake and ANNODEAuthFinish, so what the handshake leaves is
 * what the finish step sees. The routes keep no fields of it yet.
 */
package anne.net;

public class NodeAdmin {
}
