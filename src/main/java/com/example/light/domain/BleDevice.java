/*
 * Serializable holder for a device's id, name and address.
 */
package com.example.light.domain;

import java.io.Serializable;

public class BleDevice implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public int id;
	public String name;
	public String address;
	
}
