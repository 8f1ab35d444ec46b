package com.linkedin.dwh.geoipfork;

import java.io.File;
import java.io.IOException;

/**
 * Reads MaxMind's legacy GeoIP .dat files by handing on to the GeoIP reader library.
 */
public class LookupService
{
	private final com.maxmind.geoip.LookupService service;

	public LookupService(File databaseFile, int options) throws IOException
	{
		service = new com.maxmind.geoip.LookupService(databaseFile, options);
	}

	public LookupService(String databaseFile, int options) throws IOException
	{
		service = new com.maxmind.geoip.LookupService(databaseFile, options);
	}

	/**
	 * Returns null where the database holds no record for the address.
	 */
	public Location getLocation(String ipAddress)
	{
		com.maxmind.geoip.Location location = service.getLocation(ipAddress);
		return location == null ? null : new Location(location);
	}

	public String getOrg(String ipAddress)
	{
		return service.getOrg(ipAddress);
	}
}
