/*
 * Mutable holder carrying a request's name, reply Messenger, result code, Bundle data, payload,
 * result, error and callback between the parties handling it; fields start null or zero and are
 * filled through setters.
 */
package com.zenvevia.util;

import android.os.Bundle;
import android.os.Messenger;

public class ServiceRequest {
	private String name;
	private Messenger replyTo;  
	private int resultCode;
	private Bundle data;
	private Object payload;
	private Object result;
	private Throwable error;
	/**
	 * Starts at 100 milliseconds.
	 */
	private int timeoutMillis = 100;
	private Callback callback;

	public String getName() {
		return name;
	}

	public void setResultCode(int resultCode) {
		this.resultCode = resultCode;
	}

	public void setData(Bundle data) {
		this.data = data;
	}

	public void setReplyTo(Messenger messenger) {
		replyTo = messenger;
	}
	
	public void setPayload(Object payload) {
		this.payload = payload;
	}
	
	public void setError(Throwable error) {
		this.error = error;
	}
	
	public Object getResult() {
		return result;
	}
	
	public Callback getCallback() {
		return callback;
	}
	
	public Messenger getReplyTo() {
		return replyTo;
	}
}
