package com.lorrimex.colorfulnails.extension;

public interface ExtensionProperties {
	
	public static final int INACTIVE = 0;
	public static final int ACTIVE = 1;

	//if you add your own extension, please add the extension ID to the below array
	public static final String ID_PICLIST = "PICLIST";
	public static final String ID_MYPICLIST = "MYPICLIST";
	public static final String ID_FAVPICLIST = "FAVPICLIST";
	public static final String ID_PICDETAILS = "PICDETAILS";
	
	/**
	 * IDS lists every extension ID constant above; an ID left out of this array is not covered by
	 * anything that walks IDS.
	 */
	public static final String[] IDS = {ID_PICLIST, ID_MYPICLIST, ID_FAVPICLIST, ID_PICDETAILS};
}
