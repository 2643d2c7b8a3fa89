/*
 * Describes a simulated sensor connection identified by a product type and an id, and converts it
 * to and from JSON. The JSON constructor reads back the two keys that toJson writes, storing the
 * product type by enum name. Equality and hashing add the id and product type to the base class
 * result, so the two stay consistent.
 */
package com.prinonor.connector.conn.connections.params;

import com.prinonor.common.log.Logger;
import com.prinonor.connector.HardwareConnectorTypes;
import com.prinonor.connector.capabilities.Capability;

import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

public class SIMConnectionParams extends ConnectionParams {

	private static final Logger L = new Logger("SIMConnectionParams");

	private static final String KEY_ID = "ID";
	
	private final String mID;
	private final ProductType mProductType;
	
	public SIMConnectionParams(HardwareConnectorTypes.SensorType sensorType, ProductType productType, String id) {
		super(HardwareConnectorTypes.NetworkType.SIM, sensorType, id);
		mProductType = productType;
		mID = id;
		// Every connection built this way starts with a fixed signal strength of -55.
		setRssi(-55);
	}

	protected static final String KEY_PRODUCT_TYPE_NAME = "ProductType";

	protected SIMConnectionParams(JSONObject j) throws JSONException {
		super(j);
		// Enum.valueOf throws IllegalArgumentException if the stored name matches no ProductType
		// constant.
		mProductType = Enum.valueOf(ProductType.class, j.getString(KEY_PRODUCT_TYPE_NAME));
		mID = j.getString(KEY_ID);
	} 
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (!super.equals(obj)) return false;
		// Comparing exact classes keeps an instance of a subclass from equalling this one.
		if (getClass() != obj.getClass()) return false;
		
		SIMConnectionParams c = (SIMConnectionParams)obj;
		
		if(mID == null) {
			if( c.mID != null) return false;
		} else if ( !mID.equals( c.mID)) return false;
		
		if (mProductType != c.mProductType) return  false;
		
		return true;
	}
	@Override
	protected Collection<Capability.CapabilityType> getExpectedCapabilities() {
		// Expected capabilities are looked up by product type, not by sensor type.
		return BTLEProductCapabilityLookup.getCapabilities(mProductType);
	}
	
	@Override
	public String getId() {
		return mID;
	}

	@Override
	public ProductType getProductType() {
		return mProductType;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((mID == null) ? 0 : mID.hashCode());
		result = prime * result + ((mProductType == null) ? 0 : mProductType.hashCode());
		return result;
	}
	
	
	@Override
	public String toString() {
		return "SIMConnectionParams ["+mProductType+" id="+mID+ "]";
	}
	
	@Override
	protected JSONObject toJson() throws JSONException {
	
		JSONObject o = super.toJson();
		
		o.put(KEY_PRODUCT_TYPE_NAME, mProductType.name());
		o.put(KEY_ID, mID);
		
		return o;
	}

}
