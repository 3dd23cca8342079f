package com.umeng.api.sns;

/**
 * Stand-in for the share service's exception (the share service is a third-party service that
 * can't be had here): a share that could not be started.
 */
public class UMSNSException extends Exception {
	public UMSNSException(String message, Throwable cause) {
		super(message, cause);
	}
}
