// Stand-in for the host program's plug-in SDK, which cannot be had here: only the members this plug-in uses.
package com.intel.dcm.intf.plugin.helpers;

public enum EntityProperty {
    HTTPS_ADDRESS, HTTPS_PORT, HTTP_BASIC_USER, HTTP_BASIC_PASSWORD, AUTHENTICATE_ENTITY, REQUESTED_TIMEOUT, ENTITY_TYPE, PLATFORM_ID, MGMT_PROCESSOR_TYPE, FIRMWARE_VERSION, DEVICE_MODEL, ASSET_TAG, BMC_GUID, BMC_MAC_ADDRESS, SERVICE_TAG, IDRAC_TAG, IDRAC_LOCATION, DEVICE_SIZE, TMM_LICENSE
}
