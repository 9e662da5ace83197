// Stand-in for the host framework's TransactException: an error code with a message or a cause.
package net.obj.transaction;

public class TransactException extends Exception {
	private final int code;

	public TransactException(int code, String msg) {
		super(msg);
		this.code = code;
	}

	public TransactException(int code, Throwable cause) {
		super(cause);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
