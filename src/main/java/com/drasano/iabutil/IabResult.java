package com.drasano.iabutil;

/**
 * The outcome of a billing operation: a response code of the store (0 is success) or one of
 * IabHelper's own negative codes, with a message.
 */
public class IabResult {
	int _response;
	String _message;

	public IabResult(int response, String message) {
		_response = response;
		_message = (response == IabHelper.BILLING_RESPONSE_RESULT_OK) ? message : message + " (response: " + response + ")";
	}

	public int getResponse() {
		return _response;
	}

	public String getMessage() {
		return _message;
	}

	public boolean isSuccess() {
		return _response == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public String toString() {
		return "IabResult: " + _message;
	}
}
