package com.linkedin.dwh.geoipfork;

/**
 * Plain holder for the fields of one city record, copied from the GeoIP reader's own Location.
 */
public class Location
{
	public String countryCode;
	public String region;
	public String city;
	public String postalCode;
	public float latitude;
	public float longitude;
	public int dma_code;
	public int area_code;
	public int metro_code;

	Location(com.maxmind.geoip.Location l)
	{
		countryCode = l.countryCode;
		region = l.region;
		city = l.city;
		postalCode = l.postalCode;
		latitude = l.latitude;
		longitude = l.longitude;
		dma_code = l.dma_code;
		area_code = l.area_code;
		metro_code = l.metro_code;
	}
}
