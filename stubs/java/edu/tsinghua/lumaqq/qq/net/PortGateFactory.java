/*
 * Stand-in for LumaQQ's PortGateFactory (the QQ client library), the factory of a client's
 * connections. The stand-in client opens none.
 */
package edu.tsinghua.lumaqq.qq.net;

public class PortGateFactory {
}
