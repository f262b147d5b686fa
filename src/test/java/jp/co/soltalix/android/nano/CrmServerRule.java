/*
 * JUnit rule that starts CrmServer before each test, stores its URL as the app's server setting,
 * and stops it afterwards.
 */
package jp.co.soltalix.android.nano;

import crmstub.CrmServer;

import org.junit.rules.ExternalResource;

/** Starts the CRM stand-in for each test and points the app's stored server setting at it. */
public class CrmServerRule extends ExternalResource {
	CrmServer server;

	@Override
	protected void before() throws Throwable {
		server = CrmServer.start();
		Host.useServer();
	}

	@Override
	protected void after() {
		server.stop();
	}
}
