/*
 * Bundles the two callback integration test classes into one JUnit suite, so running this class
 * runs both in the listed order.
 */
package com.lanbelor.test.suites.integration;

import com.lanbelor.test.susisoap.TestSoapCallBacks;
import com.lanbelor.test.susisoap.TestSusiHttpCallBacks;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/**
 * Run all SusiSoap Integrations tests.
 */
@RunWith(Suite.class)
@Suite.SuiteClasses( 
		{ 
			TestSusiHttpCallBacks.class,
			TestSoapCallBacks.class
			
		} 
	)
public class TestSuite_SusiSoap {

}
