/*
 * Stand-in for LumaQQ's ClusterInfo (the QQ client library): a QQ group's internal and external
 * numbers.
 */
package edu.tsinghua.lumaqq.qq.beans;

public class ClusterInfo {

	public int clusterId;
	public int externalId;
}
