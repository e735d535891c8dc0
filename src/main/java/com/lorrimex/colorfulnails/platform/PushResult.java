package com.lorrimex.colorfulnails.platform;

import org.json.JSONException;
import org.json.JSONObject;

public class PushResult{

	/**
	 * A null message is replaced with "Uninitialized", so getErrorMessage is not null after this
	 * constructor.
	 */
	public PushResult(boolean success, String errmsg) {
		this.success = success;
		if (errmsg == null) {
			errmsg = "Uninitialized";
		}
		this.errorMessage = errmsg;
	}
	
	/**
	 * Success only when "status" is exactly "success"; a missing "status" or "errMsg" key or
	 * unparsable text marks a failure and keeps the exception message.
	 */
	public PushResult(String resp) {
		responseString  =resp;
		try {
			// The raw text is kept even when parsing fails, while json stays null in that case.
			this.json = new JSONObject(resp);
			if (this.json.getString("status").equals("success")) {
				this.setSuccess(true);
			} else {
				this.setSuccess(false);
				this.setErrorMessage(this.json.getString("errMsg"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			this.setSuccess(false);
			this.setErrorMessage(e.getMessage());
		}
		
	}

	private boolean success;

	private String errorMessage;

	private JSONObject json;

	private String responseString;

	/**
	 * @return the success
	 */
	public boolean isSuccess() {
		return success;
	}

	/**
	 * @param success
	 *            the success to set
	 */
	public void setSuccess(boolean success) {
		this.success = success;
	}

	/**
	 * @return the errorMessage
	 */
	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * @param errorMessage
	 *            the errorMessage to set
	 */
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	/**
	 * @return the responseJSON
	 */
	public JSONObject getResponseJSON() {
		return json;
	}

	/**
	 * @param responseJSON
	 *            the responseJSON to set
	 */
	public void setResponseJSON(JSONObject responseJSON) {
		this.json = responseJSON;
	}

	/**
	 * @return the responseString
	 */
	public String getResponseString() {
		return responseString;
	}

	/**
	 * @param responseString
	 *            the responseString to set
	 */
	public void setResponseString(String responseString) {
		this.responseString = responseString;
	}
}
