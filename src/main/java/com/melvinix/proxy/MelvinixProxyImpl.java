/*
 * Launches the proxy for Mondrian: main builds this subclass and calls start, which mounts
 * MelvinixProxyServletImpl as the proxy resource and sets flags on the shared MondrianProperties
 * instance.
 */
package com.melvinix.proxy;

import com.melvinix.proxy.utils.LoggerLocator;

import java.util.Properties;

import mondrian.olap.MondrianProperties;

public class MelvinixProxyImpl extends MelvinixProxy {
	public static void main(String[] args) {
		LoggerLocator.getLogger().info("Melvinix Accelerator for Pentaho Mondrian 3.12");
		new MelvinixProxyImpl().start(args);
	}

	@Override
	protected String getProxyServletName() {
		return MelvinixProxyServletImpl.class.getCanonicalName();
	}

	@Override
	protected Properties getMondrianProperties() {
		return MondrianProperties.instance();
	}
}
