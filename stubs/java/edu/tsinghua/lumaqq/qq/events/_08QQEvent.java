/*
 * Stand-in for LumaQQ's _08QQEvent (the QQ client library): an event of the given type whose
 * source is the packet it came with.
 */
package edu.tsinghua.lumaqq.qq.events;

import java.util.EventObject;

public class _08QQEvent extends EventObject {

	public int type;
	public int operation;

	public _08QQEvent(Object source, int type) {
		super(source);
		this.type = type;
	}
}
