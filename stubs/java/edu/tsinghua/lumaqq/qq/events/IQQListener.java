/*
 * Stand-in for LumaQQ's IQQListener (the QQ client library): receives a client's events.
 */
package edu.tsinghua.lumaqq.qq.events;

public interface IQQListener {

	void qqEvent(_08QQEvent event);
}
