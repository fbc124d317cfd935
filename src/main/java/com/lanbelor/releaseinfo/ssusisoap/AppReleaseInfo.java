/*
 * Supplies fixed build metadata for the SSusiSoap project as static values read through instance
 * getters, plus a main entry point that hands this class to JReleaseInfoViewer for display.
 */
package com.lanbelor.releaseinfo.ssusisoap;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo { 
	/**
	 * Fixed instant in epoch milliseconds; every getBuildDate call returns this same shared Date
	 * instance.
	 */
	private static Date buildDate = new Date(1742212919687L);

	public Date getBuildDate() {
		return buildDate;
	}

	private static String project = "SSusiSoap";

	public String getProject() {
		return project;
	}

	private static String buildTimeStamp = "2025-03-17T11:51:09Z";

	public String getBuildTimeStamp() {
		return buildTimeStamp;
	}

	private static String copyright = "Example Vendor GmbH.";

	public String getCopyright() {
		return copyright;
	}

	private static String mail = "office@vendor.example";

	public String getMail() {
		return mail;
	}

	private static String version = "TRUNK-SNAPSHOT";

	public String getVersion() {
		return version;
	}

	private static String company = "Example Vendor GmbH.";

	public String getCompany() {
		return company;
	}

	private static String buildHost = "build-host.example 203.0.113.10";

	public String getBuildHost() {
		return buildHost;
	}

	private static String buildNumber = "3128";

	public String getBuildNumber() {
		return buildNumber;
	}

	private static String home = "http://www.vendor.example";

	public String getHome() {
		return home;
	}

	public static void main(String args[]) throws Exception {

		// "-t" as the first argument selects showText; no arguments, or any other first argument,
		// selects showInfo.
		if (args.length != 0 && args[0].equals("-t")) {
			JReleaseInfoViewer view = new JReleaseInfoViewer(
					AppReleaseInfo.class);
			view.showText();
		} else {
			JReleaseInfoViewer view = new JReleaseInfoViewer(
					AppReleaseInfo.class);
			view.showInfo();
		}
	}
}
