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

	Location(com.maxmind.geoip.Location location)
	{
		countryCode = location.countryCode;
		region = location.region;
		city = location.city;
		postalCode = location.postalCode;
		latitude = location.latitude;
		longitude = location.longitude;
		dma_code = location.dma_code;
		area_code = location.area_code;
		metro_code = location.metro_code;
	}
}
