/*
 * Device kinds; JSONEncoder matches uppercased JSON strings against these names.
 */
package de.renvivex.pushpal.model;

public enum DeviceType
{
	PC,
	TABLET,
	SMARTPHONE,
	
	UNKNOWN
}
