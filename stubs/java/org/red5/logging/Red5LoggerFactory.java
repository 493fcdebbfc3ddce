// Stand-in for the Red5 0.9 server API (org.red5.logging.Red5LoggerFactory): hands the logger on to slf4j.
package org.red5.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Red5LoggerFactory {

	public static Logger getLogger(Class<?> clazz, String contextName) {
		return LoggerFactory.getLogger(clazz);
	}
}
