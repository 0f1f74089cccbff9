/*
 * Outcome of a script call: success is true only when no exception text was passed, and a null
 * result or exception becomes an empty string, so the getters never return null.
 */
package com.jm.gd.h5;

/**
 * js调用的结果
 */
public final class JavascriptResult {

	private String result;
	private String exception;
	private boolean success;

	public JavascriptResult(String result, String ex) {
		success = (null == ex);
		this.result = null == result ? "" : result;
		this.exception = null == ex ? "" : ex;
	}

	public boolean isSuccess() {
		return success;
	}

	/**
	 * 没有异常时返回空字符串
	 * @return
     */
	public String getException() {
		return exception;
	}

    /**
     * 回调的数据从js传到java
     * @return
     */
	public String getResult() {
		return result;
	}

    /**
     * 调用文本化
     * @return
     */
	public String toString() {
		return result;
	}
}
