/*
 * A mutable holder pairs a country code and a country name with a region string.
 */
package com.linkedin.dwh.geoipfork;

public class Region
{
	public String countryCode;
	public String countryName;
	public String region;
}
